/*
 * Drives the export flow through Robolectric. The folder chooser is opened, walked into a
 * subfolder and back, and its OK result is handed to ExportActivity, which then writes CSV files
 * into that folder. The export helper finds each newly written file by comparing the folder
 * listing before and after the export button is pressed. Three battery rows, an hour, three days
 * and six days old, are exported once whole and once limited to a two-day period given with its
 * ends reversed.
 */
package jp.elnedor.batterymix_pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The battery log exported as CSV into a folder chosen with the folder chooser. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
	/**
	 * A new temporary folder for each test. The chooser starts at its root, and the export goes to
	 * its logs subfolder.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
	}

	/**
	 * Clicks export, lets AppHost.idle(0) run pending work, then returns the lines of the first
	 * file in dir that was not in the earlier listing. A null earlier listing counts as empty. It
	 * throws when no new file appears, so each export has to create a file under a name not
	 * already there.
	 */
	static List<String> export(ExportActivity export, File dir) throws Exception {
		File[] before = dir.listFiles();
		export.findViewById(R.id.export_start).performClick();
		AppHost.idle(0);
		for (File f : dir.listFiles()) {
			if (before == null || !java.util.Arrays.asList(before).contains(f)) {
				return Files.readAllLines(f.toPath());
			}
		}
		throw new AssertionError("no file written");
	}

	@Test
	public void folderChooserMovesAndExportWritesWholeLogOrAPeriod() throws Exception {
		File sub = folder.newFolder("logs");
		// The last argument is an age in seconds, so the rows are one hour, three days and six
		// days old.
		AppHost.addBattery(80, 300, 60 * 60);
		AppHost.addBattery(70, 310, 3 * 24 * 60 * 60);
		AppHost.addBattery(60, 320, 6 * 24 * 60 * 60);

		// started without a folder, the chooser opens the default one
		Intent bare = new Intent(AppHost.app(), FileExplorer.class).putExtra("from", "test");
		// Without a dir_name extra, the chooser's text field shows
		// FileExplorer.getDefaultStragePath().
		FileExplorer fallback = Robolectric.buildActivity(FileExplorer.class, bare).setup().get();
		assertEquals(FileExplorer.getDefaultStragePath().getPath(), ((EditText) fallback.findViewById(R.id.fe_text)).getText().toString());

		// the folder chooser: into a subfolder and back up, then into it again
		Intent open = new Intent(AppHost.app(), FileExplorer.class).putExtra("dir_name", folder.getRoot().getPath());
		FileExplorer chooser = Robolectric.buildActivity(FileExplorer.class, open).setup().get();
		ListView list = (ListView) chooser.findViewById(R.id.fe_view);
		// Position 0 is always the parent entry "..", and the subfolders follow. Clicking 1 enters
		// logs, and clicking 0 goes back up to the root.
		assertEquals("..", list.getAdapter().getItem(0));
		assertEquals("logs", list.getAdapter().getItem(1));
		list.performItemClick(null, 1, 1);
		assertEquals(sub.getPath(), ((EditText) chooser.findViewById(R.id.fe_text)).getText().toString());
		list.performItemClick(null, 0, 0);
		assertEquals(folder.getRoot().getPath(), ((EditText) chooser.findViewById(R.id.fe_text)).getText().toString());
		list.performItemClick(null, 1, 1);
		// OK finishes with RESULT_OK and a result intent that is later fed to ExportActivity as
		// the chooser's answer.
		chooser.findViewById(R.id.btn_ok).performClick();
		ShadowActivity chosen = shadowOf(chooser);
		assertEquals(Activity.RESULT_OK, chosen.getResultCode());

		ExportActivity export = Robolectric.buildActivity(ExportActivity.class).setup().get();
		// export_dir starts FileExplorer for a result. receiveResult hands over the chooser's
		// saved intent as if it had returned, and the button then shows the chosen path.
		export.findViewById(R.id.export_dir).performClick();
		Intent asked = shadowOf(export).getNextStartedActivity();
		assertEquals(FileExplorer.class.getName(), asked.getComponent().getClassName());
		shadowOf(export).receiveResult(asked, Activity.RESULT_OK, chosen.getResultIntent());
		assertEquals(sub.getPath(), ((Button) export.findViewById(R.id.export_dir)).getText().toString());

		List<String> whole = export(export, sub);
		// A header line plus all three battery rows gives four lines.
		assertEquals(4, whole.size());
		assertTrue(whole.get(0).startsWith("Level(%),Temp("));
		// The first data row is the hour-old one added with 80 and 300.
		assertTrue(whole.get(1).startsWith("80,30"));

		// a period given in either order: from now back two days
		export.findViewById(R.id.period_specify).performClick();
		SimpleDateFormat ymd = new SimpleDateFormat("yyyy/MM/dd");
		SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
		Date now = new Date();
		// from holds now and to holds two days earlier, so the export must accept an end that
		// comes before the start.
		Date before = new Date(now.getTime() - 2 * 24 * 60 * 60 * 1000L);
		((Button) export.findViewById(R.id.from_date)).setText(ymd.format(now));
		((Button) export.findViewById(R.id.from_time)).setText(hm.format(now));
		((Button) export.findViewById(R.id.to_date)).setText(ymd.format(before));
		((Button) export.findViewById(R.id.to_time)).setText(hm.format(before));
		// The helper only accepts a file absent after the first export, so this second export must
		// land under a new name.
		Thread.sleep(5);
		List<String> period = export(export, sub);
		// Header plus one row: only the hour-old row lies within two days, and the three- and
		// six-day-old rows are left out.
		assertEquals(2, period.size());
		assertTrue(period.get(1).startsWith("80,"));
	}
}
