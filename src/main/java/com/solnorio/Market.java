package com.solnorio;

import android.content.Context;
import android.net.Uri;

/**
 * A store that the rate prompt links to.
 */
public interface Market
{
  Uri getMarketURI(Context context);
}
