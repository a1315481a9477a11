package jp.elnedor.batterymix_pro;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost and TabActivity shadows keep tabs as a list and never build the tab
 * views. These empty shadows (TabSpec's too) take their place (robolectric.properties), so Android's real code
 * runs: the tab bar is made and only the chosen tab's content shows.
 */
public class RealTabs {
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}
}
