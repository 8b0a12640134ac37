/*
 * Supplies a fixed market: URI that opens the store details page for one app package.
 */
package com.solnorio;

import android.content.Context;
import android.net.Uri;

public class GoogleMarket implements Market
{
  @Override
  public Uri getMarketURI(Context context)
  {
    return Uri.parse("market://details?id=com.example.zenveto");
  }
}
