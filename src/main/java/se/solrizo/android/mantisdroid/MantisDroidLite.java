/*
 * Application entry for the LITE build. It sets the static type to LITE before the base onCreate
 * builds the access lists, so the FULL-only functions stay ungranted.
 */
package se.solrizo.android.mantisdroid;

import android.util.Log;

import se.solrizo.android.mantisdroid.lib.MantisDroid;
import se.solrizo.android.mantisdroid.lib.entity.ApplicationTypeEnum;

public class MantisDroidLite extends MantisDroid {
	@Override
	public void onCreate() {
		bogusMethod1(ApplicationTypeEnum.FAKE11);

		MantisDroid.setApplicationType(ApplicationTypeEnum.LITE);

		bogusMethod2(ApplicationTypeEnum.FAKE3);
		bogusMethod3(ApplicationTypeEnum.FAKE7);

		Log.d("Set ApplicationType", "LITE");
		super.onCreate();
	}
}
