/*
 * Application class that installs MultiDex at startup, so code split across several dex files
 * loads.
 */
package zenveto.velvara.com.contactbackup;

import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

public class ContactApp extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        MultiDex.install(this);
    }
}
