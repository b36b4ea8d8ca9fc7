// Stand-in for the Unity player's main screen, which Unity supplies in a real build; the engine is not
// rebuilt here. It is only the activity that PrivacyActivity starts once the policy is agreed to.
package com.unity3d.player.appui;

import android.app.Activity;

public class AppUIActivity extends Activity {
}
