/*
 * Decides from the network operator's country code whether the device is on a Japanese network,
 * matching case-insensitively against a fixed list of spellings.
 */
package jp.ne.elvavio.sdk;

import android.content.Context;
import android.telephony.TelephonyManager;

final class CountryDetection
{
    // accepts several spellings for japan, e.g. JPN or JP
    public final static boolean isWakuCompatible(Context ctx)
    {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm.getNetworkCountryIso();
        
        // A null code gives false; for example "JP" matches through equalsIgnoreCase.
        if (country != null && 
            (country.equalsIgnoreCase("japan") || 
              country.equalsIgnoreCase("ja") || 
              country.equalsIgnoreCase("jpn") ||
              country.equalsIgnoreCase("jp") ) )
            return true;
        
        return false;
    }
}
