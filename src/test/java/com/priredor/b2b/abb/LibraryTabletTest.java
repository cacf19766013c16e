/*
 * Runs the library on a tablet-sized configuration, where BaseWindowActivity.isTab is set and
 * volumes appear in three places: a paged grid with arrows, a CoverFlow gallery, and a volume
 * dialog with its own download, cancel and open buttons. The pager and page helpers come from
 * LibraryPhoneTest, and openNewestInTheGallery is the shared route to the newest volume's dialog.
 * Rotation is driven by changing qualifiers and calling onConfigurationChanged directly.
 */
package com.priredor.b2b.abb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priredor.b2b.abb.components.CoverFlow;
import com.priredor.b2b.abb.components.PageCoverFlow;
import com.priredor.b2b.abb.utils.SharedPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * J3, J4, J6 on a tablet: the four-volume pager, the gallery, the volume dialog, rotation,
 * download, cancel and open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class LibraryTabletTest {
	private LibraryActivity library;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		// Unlike the phone tests, every test here starts from an already launched library.
		library = Host.launchLibrary();
	}

	/** The volume dialog's view with id; the gallery's items reuse some ids. */
	private View dialog(int id) {
		// The search starts at volumeDialog because a search from the activity root could hit a
		// gallery item that uses the same id.
		return library.findViewById(R.id.volumeDialog).findViewById(id);
	}

	/** The gallery shown and its selected, newest cover tapped: the volume dialog opens. */
	static View openNewestInTheGallery(LibraryActivity library) {
		library.findViewById(R.id.btnLibrary).performClick();
		// The advance lets the gallery settle so that getSelectedView returns the newest cover
		// before the tap.
		Host.advance(100);
		Host.tap(LibraryActivity.coverFlow.getSelectedView().findViewById(R.id.coverLayout));
		Host.advance(10);
		return library.findViewById(R.id.volumeDialog);
	}

	@Test
	public void pagerArrowsGalleryDialogAndRotation() throws Exception {
		assertTrue(BaseWindowActivity.isTab);
		PageCoverFlow pager = LibraryPhoneTest.pager(library, R.id.libraryLayout);
		// Six volumes on four-volume pages make two pages, and the pager opens on the last one, so
		// the left arrow shows.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		View left = library.findViewById(R.id.leftArrow);
		assertEquals(View.VISIBLE, left.getVisibility());
		Host.tap(left);
		Host.advance(500);
		Host.settle(pager);
		assertEquals(0, pager.getCurrentItem());
		assertEquals(View.GONE, left.getVisibility());
		assertEquals(View.VISIBLE, library.findViewById(R.id.rightArrow).getVisibility());
		// Page 0 holds only two volumes, so its third cover slot stays invisible.
		assertEquals("the short page comes first", View.INVISIBLE, LibraryPhoneTest.onPage(pager, R.id.cover3).getVisibility());

		// The second cover on page 0 opens the dialog for a volume that is not downloaded, so only
		// btnGroup1 shows; a back key release closes it.
		Host.tap(LibraryPhoneTest.onPage(pager, R.id.coverImg2));
		Host.advance(10);
		assertEquals(View.VISIBLE, library.findViewById(R.id.volumeDialog).getVisibility());
		assertEquals("2026년 3월호", ((TextView) dialog(R.id.volumeName)).getText().toString());
		assertEquals("용량 : 0.1MB", ((TextView) dialog(R.id.capacity)).getText().toString());
		assertEquals(View.VISIBLE, dialog(R.id.btnGroup1).getVisibility());
		assertEquals(View.INVISIBLE, dialog(R.id.btnGroup3).getVisibility());
		library.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, library.findViewById(R.id.volumeDialog).getVisibility());

		// btnLibrary swaps the paged grid for the gallery, which holds all six volumes with the
		// newest selected.
		library.findViewById(R.id.btnLibrary).performClick();
		assertEquals(View.VISIBLE, library.findViewById(R.id.coverflowLayout).getVisibility());
		assertEquals(View.INVISIBLE, library.findViewById(R.id.libraryLayout).getVisibility());
		CoverFlow gallery = LibraryActivity.coverFlow;
		assertEquals(6, gallery.getCount());
		assertEquals(5, gallery.getSelectedItemPosition());
		Host.advance(100);
		View selected = gallery.getSelectedView();
		Host.tap(selected.findViewById(R.id.coverLayout));
		Host.advance(10);
		assertEquals(View.VISIBLE, library.findViewById(R.id.volumeDialog).getVisibility());
		assertEquals("2026년 11월호", ((TextView) dialog(R.id.volumeName)).getText().toString());
		library.findViewById(R.id.btnCloseDialog).performClick();
		library.findViewById(R.id.btnGallery).performClick();
		assertEquals(View.VISIBLE, library.findViewById(R.id.libraryLayout).getVisibility());

		// The qualifiers are changed first so that resources resolve as landscape when
		// onConfigurationChanged swaps the background to width_bg.
		RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land");
		Configuration landscape = new Configuration(library.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		library.onConfigurationChanged(landscape);
		ImageView background = (ImageView) library.findViewById(R.id.libraryPadBg);
		assertEquals(R.drawable.width_bg, shadowOf(background.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void dialogDownloadThenOpen() throws Exception {
		openNewestInTheGallery(library);
		dialog(R.id.btnDownload).performClick();
		// btnGroup2 shows while the download runs, and btnGroup3 shows once the volume is
		// downloaded.
		assertEquals(View.VISIBLE, dialog(R.id.btnGroup2).getVisibility());
		LibraryPhoneTest.idleUntilDownloaded(library, 5);
		assertEquals(View.VISIBLE, dialog(R.id.btnGroup3).getVisibility());
		assertTrue(new File(BaseWindowActivity.contentDir, "106/index.xml").exists());
		assertEquals("2026-11-05", SharedPreference.getSharedPreference(library, "volumeId_106"));

		dialog(R.id.btnOpen).performClick();
		Host.advance(1500);
		assertEquals(IndexActivity.class.getName(), Host.nextStarted(library).getComponent().getClassName());
	}

	@Test
	public void dialogCancelSaysSo() throws Exception {
		// Cancel is pressed only after the zip exists; the dialog then returns to btnGroup1 and
		// the volume folder is removed.
		openNewestInTheGallery(library);
		dialog(R.id.btnDownload).performClick();
		final File zip = new File(BaseWindowActivity.contentDir, "106/106.zip");
		Host.waitForFile(zip);
		dialog(R.id.btnCancel).performClick();
		Host.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		}, 5000);
		assertEquals("다운로드가 취소되었습니다.", LibraryPhoneTest.latestMessage());
		assertEquals(View.VISIBLE, dialog(R.id.btnGroup1).getVisibility());
		assertTrue(!new File(BaseWindowActivity.contentDir, "106").exists());
	}
}
