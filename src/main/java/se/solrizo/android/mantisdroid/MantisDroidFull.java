/*
 * Application entry for the FULL build. It sets the static application type to FULL before the
 * base onCreate builds the access lists, so the FULL-only functions get granted.
 */
package se.solrizo.android.mantisdroid;

import android.util.Log;

import se.solrizo.android.mantisdroid.lib.MantisDroid;
import se.solrizo.android.mantisdroid.lib.entity.ApplicationTypeEnum;

public class MantisDroidFull extends MantisDroid {

	@Override
	public void onCreate() {
		bogusMethod1(ApplicationTypeEnum.FAKE2);
		bogusMethod2(ApplicationTypeEnum.FAKE15);

		MantisDroid.setApplicationType(ApplicationTypeEnum.FULL);

		bogusMethod3(ApplicationTypeEnum.FAKE9);
		
		Log.d("Set ApplicationType", "FULL");
		super.onCreate();
	}
}
