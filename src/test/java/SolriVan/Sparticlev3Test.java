package SolriVan;

import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Roi;
import ij.io.RoiDecoder;
import ij.measure.ResultsTable;
import ij.plugin.frame.RoiManager;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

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
		Sparticlev3_.rt = ResultsTable.getResultsTable();
		Sparticlev3_.rt.reset();
		Sparticlev3_.rtpart.reset();
	}

	void settings(String options) {
		PelletImages.answer(options, plugin::PelMenu);
	}

	// MaskObjects on one image saved in a new folder, as run() calls it without mosaics.
	String mask(ByteProcessor ip) throws Exception {
		String folder = PelletImages.folder();
		Sparticlev3_.tFol = folder;
		Sparticlev3_.outFol = folder;
		new File(folder + "/analysed").mkdir();
		new File(folder + "/rejected").mkdir();
		String path = PelletImages.save(ip, folder, "img.tif");
		Sparticlev3_.rm = plugin.MaskObjects(0, path);
		Sparticlev3_.rm = RoiManager.getInstance();
		return folder;
	}

	@Test
	public void cancelThenOkRunsAgain() {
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
		assertEquals(20, IJ.openImage(folder + "renamed/Im1_2.tif").getProcessor().get(0, 0));
		assertEquals(40, IJ.openImage(folder + "renamed/Im2_1.tif").getProcessor().get(0, 0));
		String [] mosaics = new File(folder, "mosaic").list();
		assertEquals(1, mosaics.length);
		ImagePlus mosaic = IJ.openImage(folder + "mosaic/" + mosaics[0]);
		assertEquals(1900, mosaic.getWidth());
		assertEquals(1900, mosaic.getHeight());
		assertEquals(30, mosaic.getProcessor().get(900, 900));
		assertEquals(40, mosaic.getProcessor().get(899, 1000));
	}

	@Test
	public void measuresEachDiscOnItsOwnRoi() throws Exception {
		settings("analyse image=[Phase contrast]");
		ByteProcessor ip = PelletImages.image(700, 300, 66);
		PelletImages.oval(ip, 550, 150, 90, 90, 18);
		PelletImages.oval(ip, 100, 150, 40, 40, 30);
		PelletImages.oval(ip, 290, 150, 65, 65, 24);
		mask(ip);
		plugin.SortRois();
		plugin.MeasureRois();
		ResultsTable res = Sparticlev3_.rtpart;
		assertEquals(3, res.size());
		int [] radius = {40, 65, 90}, grey = {30, 24, 18};
		for (int i = 0; i < 3; i++) {
			double area = Math.PI * radius[i] * radius[i] * 0.778 * 0.778;
			assertEquals(area, res.getValue("Area", i), 0.03 * area);
			assertEquals(grey[i], res.getValue("Mean", i), 0.5);
			assertTrue(res.getValue("Polar circularity", i) < 0.05);
		}
	}

	@Test
	public void focusCheckerRemovesTheBlurredDisc() throws Exception {
		settings("analyse remove");
		ByteProcessor ip = PelletImages.oval(PelletImages.image(1000, 500, 150), 750, 250, 60, 60, 20);
		ip.blurGaussian(8);
		ImageProcessor.setRandomSeed(1);
		PelletImages.oval(ip, 250, 250, 60, 60, 20).noise(1);
		mask(ip);
		assertEquals(2, Sparticlev3_.rm.getCount());
		plugin.FocusChecker();
		assertEquals(1, Sparticlev3_.rm.getCount());
		assertTrue(Sparticlev3_.rm.getRoi(0).getBounds().x < 500);
	}

	@Test
	public void baseFilterRemovesElongatedObjectsFromRoisAndResults() throws Exception {
		settings("analyse image=[Phase contrast] store");
		plugin.SelFilter();
		ByteProcessor ip = PelletImages.image(800, 400, 66);
		PelletImages.oval(ip, 150, 200, 70, 70, 18);
		PelletImages.oval(ip, 400, 200, 30, 100, 18);
		PelletImages.oval(ip, 650, 200, 50, 50, 18);
		String folder = mask(ip);
		assertEquals(3, Sparticlev3_.rm.getCount());
		Sparticlev3_.Original.show();
		Sparticlev3_.Original.getWindow().setVisible(false);
		IJ.runMacroFile(Sparticlev3_.FilterPath, "" + Sparticlev3_.Reject);
		assertEquals(2, Sparticlev3_.rm.getCount());
		assertEquals(2, Sparticlev3_.rt.size());
		for (int j = 0; j < 2; j++) {
			Sparticlev3_.Original.setRoi(Sparticlev3_.rm.getRoi(j));
			assertEquals(Sparticlev3_.Original.getStatistics().pixelCount, Sparticlev3_.rt.getValue("Area", j), 0);
		}
		ZipFile zip = new ZipFile(folder + "rejected/img_RejectedRois.zip");
		assertEquals(1, zip.size());
		ZipEntry entry = zip.entries().nextElement();
		byte [] bytes = new byte[(int) entry.getSize()];
		new DataInputStream(zip.getInputStream(entry)).readFully(bytes);
		assertEquals(new Rectangle(370, 100, 60, 200), RoiDecoder.openFromByteArray(bytes).getBounds());
		zip.close();
		Sparticlev3_.Original.hide();
	}
}
