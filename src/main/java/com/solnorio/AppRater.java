/*
 * Decides on each launch whether to show the rate dialog. Once AppSettings reports five or more
 * launches, every later launch shows it. Either button then sets a flag in the "apprater"
 * preferences, which stops both the counting and the dialog.
 */
package com.solnorio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.melrarel.contactbackup.utils.AppSettings;
import com.velvara.zenveto.R;

/**
 * Counts launches and, from the fifth on, asks whether to rate the app until the user rates or
 * declines.
 */
public class AppRater
{
  private static final int LAUNCHES_UNTIL_PROMPT = 5;
  private static final String PREFS = "apprater";
  private static final String DONT_SHOW_AGAIN = "dontshowagain";
  /**
   * The store whose page the rate button opens.
   */
  private static Market market = new GoogleMarket();

  public static void app_launched(Context context)
  {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // This is checked before the count is touched, so launches stop being counted once the user
    // has answered.
    if (prefs.getBoolean(DONT_SHOW_AGAIN, false))
      return;
    AppSettings.setLaunchCount(context);
    // The test is >= rather than ==, so with no answer the dialog comes back on launch 5, 6, 7 and
    // on. Closing it without a button sets no listener and records nothing.
    if (AppSettings.getLaunchCount(context) >= LAUNCHES_UNTIL_PROMPT)
      showRateDialog(context, prefs);
  }

  private static void showRateDialog(final Context context, final SharedPreferences prefs)
  {
    new AlertDialog.Builder(context)
        .setTitle(R.string.rate_title)
        .setMessage(R.string.rate_msg)
        .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            context.startActivity(new Intent(Intent.ACTION_VIEW, market.getMarketURI(context)));
            neverAgain(prefs);
          }
        })
        .setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            neverAgain(prefs);
          }
        })
        .show();
  }

  private static void neverAgain(SharedPreferences prefs)
  {
    // commit writes synchronously, so the flag is stored before the next launch reads it.
    prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
  }
}
