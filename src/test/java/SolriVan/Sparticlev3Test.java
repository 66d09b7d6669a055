/*
 * JUnit tests of Sparticlev3_, run step by step on drawn images after a settings dialog answered
 * as a macro would answer it. The plug-in keeps its tables, RoiManager, image and folders in
 * static fields. setUp clears both tables before each test, and the mask helper sets the folders
 * and rm. The tests check renamed and mosaic files, measured rows, the crop outline, the focus and
 * shape filters, and the bundled workbook.
 */
package SolriVan;

import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Roi;
import ij.io.RoiDecoder;
import ij.measure.ResultsTable;
import ij.plugin.frame.RoiManager;
import ij.process.ByteProcessor;

import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class Sparticlev3Test {

	Sparticlev3_ plugin = new Sparticlev3_();

	@BeforeClass
	public static void startImageJ() {
		PelletImages.startImageJ();
	}

	@Before
	public void setUp() {
		// Resets the system results table and rtpart, so row indices start at 0 in every test.
		Sparticlev3_.rt = ResultsTable.getResultsTable();
		Sparticlev3_.rt.reset();
		Sparticlev3_.rtpart.reset();
	}

	void settings(String options) {
		PelletImages.answer(options, plugin::PelMenu);
	}

	// MaskObjects on one image saved in a new folder, as run() calls it without mosaics.
	String mask(ByteProcessor ip) throws Exception {
		// The returned folder ends in a separator, so callers append subfolder names directly.
		String folder = PelletImages.folder();
		Sparticlev3_.tFol = folder;
		Sparticlev3_.outFol = folder;
		new File(folder + "/analysed").mkdir();
		new File(folder + "/rejected").mkdir();
		String path = PelletImages.save(ip, folder, "img.tif");
		Sparticlev3_.rm = plugin.MaskObjects(0, path);
		// rm is replaced by ImageJ's current RoiManager instance before the later calls use it.
		Sparticlev3_.rm = RoiManager.getInstance();
		return folder;
	}

	@Test
	public void cancelThenOkRunsAgain() {
		// skip starts true, as after a cancelled dialog, and answering with analyse must clear it.
		Sparticlev3_.skip = true;
		settings("analyse");
		assertFalse(Sparticlev3_.skip);
	}

	@Test
	public void renameThenMosaic() throws Exception {
		String folder = PelletImages.folder();
		for (int p = 0; p < 4; p++)
			PelletImages.save(PelletImages.image(1000, 1000, 10 * (p + 1)), folder, "scan(1)_p" + p + ".tif");
		settings("rename --=2 build");
		Sparticlev3_.FolArray = new ArrayList<String>(Arrays.asList(folder));
		plugin.RenFile(0);
		plugin.ComFile(0);
		String [] renamed = new File(folder, "renamed").list();
		Arrays.sort(renamed);
		assertArrayEquals(new String [] {"Im1_1.tif", "Im1_2.tif", "Im2_1.tif", "Im2_2.tif"}, renamed);
		// Grey 20 shows that p1 became Im1_2, and grey 40 shows that p3 became Im2_1.
		assertEquals(20, IJ.openImage(folder + "renamed/Im1_2.tif").getProcessor().get(0, 0));
		assertEquals(40, IJ.openImage(folder + "renamed/Im2_1.tif").getProcessor().get(0, 0));
		String [] mosaics = new File(folder, "mosaic").list();
		assertEquals(1, mosaics.length);
		ImagePlus mosaic = IJ.openImage(folder + "mosaic/" + mosaics[0]);
		assertEquals(1900, mosaic.getWidth());
		assertEquals(1900, mosaic.getHeight());
		// With 1900 × 1900 the second tiles start at 900. Point (900, 900) shows p2's grey 30 at
		// bottom right, and (899, 1000), one column left, shows p3's grey 40 at bottom left.
		assertEquals(30, mosaic.getProcessor().get(900, 900));
		assertEquals(40, mosaic.getProcessor().get(899, 1000));
	}

	@Test
	public void measuresEachDiscOnItsOwnRoi() throws Exception {
		// image=[Phase contrast] matches the dark discs drawn on the grey 66 background.
		settings("analyse image=[Phase contrast]");
		mask(PelletImages.threeDiscs());
		plugin.SortRois();
		plugin.MeasureRois();
		PelletImages.assertThreeDiscs(Sparticlev3_.rtpart);
	}

	@Test
	public void oversizedDiscIsNeitherMeasuredNorMisalignsTheRows() throws Exception {
		settings("analyse image=[Phase contrast] maximum_0=20000");
		mask(PelletImages.threeDiscs());
		// maximum_0=20000 keeps the largest disc out of the rois.
		assertEquals(2, Sparticlev3_.rm.getCount());
		plugin.SortRois();
		plugin.MeasureRois();
		assertEquals(2, Sparticlev3_.rtpart.size());
		// Row 1 is the radius-65 disc, about 8034 in area, so the rows left stay aligned with
		// their rois.
		assertEquals(Math.PI * 65 * 65 * 0.778 * 0.778, Sparticlev3_.rtpart.getValue("Area", 1), 300);
	}

	@Test
	public void bandsFindTheBrightOuterRing() throws Exception {
		settings("analyse image=[Phase contrast]");
		mask(PelletImages.ringedPellet());
		plugin.SortRois();
		plugin.MeasureRois();
		PelletImages.assertBrightOuterRing(Sparticlev3_.rtpart);
	}

	@Test
	public void savesTheCropWithTheOutlineOnThePelletEdge() throws Exception {
		settings("analyse image=[Phase contrast] save");
		String folder = mask(PelletImages.oval(PelletImages.image(400, 400, 66), 200, 200, 90, 90, 45));
		plugin.SortRois();
		plugin.MeasureRois();
		PelletImages.assertOutlineOnEdge(folder + "analysed");
	}

	@Test
	public void focusCheckerRemovesTheBlurredDisc() throws Exception {
		settings("analyse remove");
		mask(PelletImages.sharpAndBlurredDiscs(150));
		// Without the phase contrast option, on background 150, the sharp and blurred discs give
		// two rois.
		assertEquals(2, Sparticlev3_.rm.getCount());
		plugin.FocusChecker();
		// Only the sharp disc on the left is kept.
		assertEquals(1, Sparticlev3_.rm.getCount());
		assertTrue(Sparticlev3_.rm.getRoi(0).getBounds().x < 500);
		// A small sharp disc, 48 grey levels below the background, keeps its narrow edge band.
		settings("analyse image=[Phase contrast] remove");
		mask(PelletImages.oval(PelletImages.sharpAndBlurredDiscs(66), 100, 100, 15, 15, 18));
		// The extra small sharp disc makes three rois, and FocusChecker must keep both sharp ones.
		assertEquals(3, Sparticlev3_.rm.getCount());
		plugin.FocusChecker();
		assertEquals(2, Sparticlev3_.rm.getCount());
		for (int j = 0; j < 2; j++) assertTrue(Sparticlev3_.rm.getRoi(j).getBounds().x < 500);
	}

	@Test
	public void baseFilterRemovesElongatedObjectsFromRoisAndResults() throws Exception {
		settings("analyse image=[Phase contrast] store");
		plugin.SelFilter();
		String folder = mask(PelletImages.discsAndEllipse());
		// All three objects are rois before the filter macro runs.
		assertEquals(3, Sparticlev3_.rm.getCount());
		// The macro works on open images, so Original is shown, with its window made invisible.
		Sparticlev3_.Original.show();
		Sparticlev3_.Original.getWindow().setVisible(false);
		IJ.runMacroFile(Sparticlev3_.FilterPath, "" + Sparticlev3_.Reject);
		assertEquals(2, Sparticlev3_.rm.getCount());
		assertEquals(2, Sparticlev3_.rt.size());
		for (int j = 0; j < 2; j++) {
			Sparticlev3_.Original.setRoi(Sparticlev3_.rm.getRoi(j));
			// Each kept row's Area equals the pixel count of the roi at the same index, so rows
			// and rois stay paired after the removal.
			assertEquals(Sparticlev3_.Original.getStatistics().pixelCount, Sparticlev3_.rt.getValue("Area", j), 0);
		}
		ZipFile zip = new ZipFile(folder + "rejected/img_RejectedRois.zip");
		assertEquals(1, zip.size());
		ZipEntry entry = zip.entries().nextElement();
		// The entry is read whole into a buffer of its declared size for RoiDecoder.
		byte [] bytes = new byte[(int) entry.getSize()];
		new DataInputStream(zip.getInputStream(entry)).readFully(bytes);
		// The stored roi is the ellipse: centre (400, 200) less half axes 30 and 100 gives (370,
		// 100), and its size is 60 × 200.
		assertEquals(new Rectangle(370, 100, 60, 200), RoiDecoder.openFromByteArray(bytes).getBounds());
		zip.close();
		Sparticlev3_.Original.hide();
	}

	@Test
	public void graphLinkerWorkbookIsWhereExcelOpensIt() throws Exception {
		// An xlsm workbook is a zip package, so finding xl/workbook.xml shows the file under the
		// plugins folder opens as one.
		ZipFile xlsm = new ZipFile(IJ.getDirectory("plugins") + "SolriVan/GraphLinker.xlsm");
		assertNotNull(xlsm.getEntry("xl/workbook.xml"));
		xlsm.close();
	}
}
