/*
 * JUnit tests that drive PelletAnalysisJava step by step on drawn images, after a settings dialog
 * answered as a macro would answer it. The steps are masking, sorting, measuring, focus checking,
 * the filter macro, renaming and mosaic building, each checked by the rois, rows or files it
 * leaves. The plug-in keeps its tables, RoiManager, image and folders in static fields, so each
 * test sets the ones it needs, and setUp clears both tables first.
 */
import static org.junit.Assert.*;

import SolriVan.PelletImages;
import ij.IJ;
import ij.ImagePlus;
import ij.measure.ResultsTable;
import ij.plugin.frame.RoiManager;
import ij.process.ByteProcessor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PelletAnalysisJavaTest {

	PelletAnalysisJava plugin = new PelletAnalysisJava();

	@BeforeClass
	public static void startImageJ() {
		PelletImages.startImageJ();
	}

	@Before
	public void setUp() {
		// Empties the system results table and rtpart so rows left by an earlier test cannot shift
		// the row indices the assertions read.
		PelletAnalysisJava.rt = ResultsTable.getResultsTable();
		PelletAnalysisJava.rt.reset();
		PelletAnalysisJava.rtpart.reset();
	}

	void settings(String options) {
		// PelMenu reads these options as its macro answers, so no dialog waits for input.
		PelletImages.answer(options, plugin::PelMenu);
	}

	// MaskObjects and the filter macro on one image, as run() joins them.
	void analyse(String path) {
		// The RoiManager that MaskObjects returns is replaced by ImageJ's current instance before
		// the later steps use rm.
		PelletAnalysisJava.rm = plugin.MaskObjects(0, path);
		PelletAnalysisJava.rm = RoiManager.getInstance();
		// The filter macro works on ImageJ's open images, so Original is shown to become one, with
		// its window made invisible; it is hidden again after the macro.
		PelletAnalysisJava.Original.show();
		PelletAnalysisJava.Original.getWindow().setVisible(false);
		IJ.runMacroFile(PelletAnalysisJava.FilterPath, "" + PelletAnalysisJava.Reject);
		PelletAnalysisJava.Original.hide();
	}

	/**
	 * Saves ip as img.tif in a new temporary folder that has analysed and rejected subfolders and
	 * is both tFol and outFol; the returned folder ends in a separator, so callers append file
	 * names directly.
	 */
	String folderWith(ByteProcessor ip) throws Exception {
		String folder = PelletImages.folder();
		PelletAnalysisJava.tFol = folder;
		PelletAnalysisJava.outFol = folder;
		new File(folder + "/analysed").mkdir();
		new File(folder + "/rejected").mkdir();
		PelletImages.save(ip, folder, "img.tif");
		return folder;
	}

	@Test
	public void cancelThenOkRunsAgain() {
		// skip starts true, as after a cancelled dialog, and answering the dialog with analyse
		// must set it back to false.
		PelletAnalysisJava.skip = true;
		settings("analyse");
		assertFalse(PelletAnalysisJava.skip);
	}

	@Test
	public void renameMosaicAndCropsInMosaicAnalysed() throws Exception {
		String folder = PelletImages.folder();
		// Four 1000x1000 tiles of grey 66; only p2 gets a disc of radius 80 and grey 18 at its
		// centre, since the other ovals have zero width.
		for (int p = 0; p < 4; p++)
			PelletImages.save(PelletImages.oval(PelletImages.image(1000, 1000, 66), 500, 500, p == 2 ? 80 : 0, 80, 18), folder, "scan(1)_p" + p + ".tif");
		settings("rename --=2 build analyse");
		plugin.SelFilter();
		PelletAnalysisJava.FolArray = new ArrayList<String>(Arrays.asList(folder));
		plugin.RenFile(0);
		plugin.ComFile(0);
		String [] renamed = new File(folder, "renamed").list();
		Arrays.sort(renamed);
		assertArrayEquals(new String [] {"IM1_1.tif", "IM1_2.tif", "IM2_1.tif", "IM2_2.tif"}, renamed);
		String [] mosaics = new File(folder, "mosaic").list();
		assertEquals(1, mosaics.length);
		ImagePlus mosaic = IJ.openImage(folder + "mosaic/" + mosaics[0]);
		assertEquals(1900, mosaic.getWidth());
		// A mosaic 1900 wide puts the second tile in each direction at 900, so p2's disc centre
		// lands at 900 + 500 on both axes, in the bottom-right tile.
		assertEquals(18, mosaic.getProcessor().get(900 + 500, 900 + 500));
		PelletAnalysisJava.tFol = folder;
		// Analysis then runs on the mosaic itself, with its crops going to mosaic/analysed.
		PelletAnalysisJava.outFol = folder + "/mosaic";
		new File(PelletAnalysisJava.outFol + "/analysed").mkdir();
		analyse(PelletAnalysisJava.outFol + "/" + mosaics[0]);
		plugin.SortRois();
		plugin.MeasureRois();
		String crop = PelletAnalysisJava.CenterName + "_Pellet_" + PelletAnalysisJava.Identifier + ".jpg";
		// The crop name is built from CenterName and Identifier as MeasureRois leaves them, and
		// the first row's Hyperlink must point at that same file.
		assertTrue(new File(folder + "mosaic/analysed/" + crop).exists());
		assertTrue(PelletAnalysisJava.rtpart.getStringValue("Hyperlink", 0).contains("/mosaic/analysed/" + crop));
	}

	@Test
	public void measuresEachDiscOnItsOwnRoi() throws Exception {
		settings("analyse");
		PelletAnalysisJava.rm = plugin.MaskObjects(0, folderWith(PelletImages.threeDiscs()) + "img.tif");
		PelletAnalysisJava.rm = RoiManager.getInstance();
		plugin.SortRois();
		plugin.MeasureRois();
		PelletImages.assertThreeDiscs(PelletAnalysisJava.rtpart);
	}

	@Test
	public void oversizedDiscIsNeitherMeasuredNorMisalignsTheRows() throws Exception {
		settings("analyse maximum_0=20000");
		PelletAnalysisJava.rm = plugin.MaskObjects(0, folderWith(PelletImages.threeDiscs()) + "img.tif");
		PelletAnalysisJava.rm = RoiManager.getInstance();
		// With maximum_0=20000 the largest disc is already left out by MaskObjects, leaving two
		// rois.
		assertEquals(2, PelletAnalysisJava.rm.getCount());
		plugin.SortRois();
		plugin.MeasureRois();
		assertEquals(2, PelletAnalysisJava.rtpart.size());
		// Rows run smallest first, so row 1 must be the radius-65 disc; an area near it shows the
		// rows still match their rois.
		assertEquals(Math.PI * 65 * 65 * 0.778 * 0.778, PelletAnalysisJava.rtpart.getValue("Area", 1), 300);
	}

	@Test
	public void bandsFindTheBrightOuterRing() throws Exception {
		settings("analyse");
		PelletAnalysisJava.rm = plugin.MaskObjects(0, folderWith(PelletImages.ringedPellet()) + "img.tif");
		PelletAnalysisJava.rm = RoiManager.getInstance();
		plugin.SortRois();
		plugin.MeasureRois();
		PelletImages.assertBrightOuterRing(PelletAnalysisJava.rtpart);
	}

	@Test
	public void savesTheCropWithTheOutlineOnThePelletEdge() throws Exception {
		settings("analyse save");
		String folder = folderWith(PelletImages.oval(PelletImages.image(400, 400, 66), 200, 200, 90, 90, 45));
		PelletAnalysisJava.rm = plugin.MaskObjects(0, folder + "img.tif");
		PelletAnalysisJava.rm = RoiManager.getInstance();
		plugin.SortRois();
		plugin.MeasureRois();
		PelletImages.assertOutlineOnEdge(folder + "analysed");
	}

	@Test
	public void focusCheckerRemovesTheBlurredDisc() throws Exception {
		settings("analyse remove");
		// A small sharp disc, 48 grey levels below the background, keeps its narrow edge band.
		PelletAnalysisJava.rm = plugin.MaskObjects(0, folderWith(PelletImages.oval(PelletImages.sharpAndBlurredDiscs(66), 100, 100, 15, 15, 18)) + "img.tif");
		PelletAnalysisJava.rm = RoiManager.getInstance();
		// The small and large sharp discs on the left and the blurred disc at x 750.
		assertEquals(3, PelletAnalysisJava.rm.getCount());
		plugin.FocusChecker();
		assertEquals(2, PelletAnalysisJava.rm.getCount());
		// Both kept rois start left of x 500, so the blurred disc is the one removed.
		for (int j = 0; j < 2; j++) assertTrue(PelletAnalysisJava.rm.getRoi(j).getBounds().x < 500);
	}

	@Test
	public void baseFilterRemovesElongatedObjectsAndStoresThem() throws Exception {
		settings("analyse store");
		// SelFilter runs before analyse, whose macro call reads FilterPath and Reject.
		plugin.SelFilter();
		String folder = folderWith(PelletImages.discsAndEllipse());
		analyse(folder + "img.tif");
		assertEquals(2, PelletAnalysisJava.rm.getCount());
		assertEquals(2, PelletAnalysisJava.rt.size());
		// The discs are 140 and 100 wide, and 10000 lies between their pixel areas, about 15394
		// and 7854. Row 0's area and roi 0's width must therefore name the same disc.
		assertEquals(PelletAnalysisJava.rt.getValue("Area", 0) < 10000, PelletAnalysisJava.rm.getRoi(0).getBounds().width < 110);
		// The removed ellipse is the only entry in the rejected-rois zip named after the image.
		assertEquals(1, new ZipFile(folder + "rejected/img_RejectedRois.zip").size());
	}
}
