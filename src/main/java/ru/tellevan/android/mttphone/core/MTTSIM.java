/*
 * Builds call and dial intents with tel: URIs. Only makeSIPCall is public, and it starts the call
 * from the given activity.
 */
package ru.tellevan.android.mttphone.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Class contains methods to start SIM intents
 */

public class MTTSIM {

  public static void makeSIPCall(String sipNumber, Activity context) {
      // Started for a result with request code 115, so the outcome reaches the calling activity's
      // onActivityResult under that code.
      context.startActivityForResult(getOldIntent(sipNumber), 115);
  }

  private static Intent getOldIntent(String sipNumber) {
      Intent callIntent = new Intent(Intent.ACTION_CALL);
      // Uri.fromParts treats the number as opaque scheme-specific text and encodes characters such
      // as # instead of parsing them.
      callIntent.setData(Uri.fromParts("tel", sipNumber, null));
      return callIntent;
  }

  private static Intent getNewIntent(String sipNumber) {
      Intent callIntent = new Intent("android.intent.action.CALL_PRIVILEGED");
      callIntent.setData(Uri.fromParts("tel", "70000000000", null));
        return callIntent;
  }

  private static Intent openDialerWithNumber() {
      Intent intent = new Intent("android.intent.action.DIAL");
      intent.setData(Uri.parse("tel:" + 1231231234));
      return intent;
  }

}
