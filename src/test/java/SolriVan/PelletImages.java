package SolriVan;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.Macro;
import ij.gui.OvalRoi;
import ij.measure.ResultsTable;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;

// Test helper: draws pellet images, saves them where the plug-ins look, answers dialogs.
public class PelletImages {

	// The plug-ins run inside ImageJ: its Results window lets Measure add rows instead of replacing them.
	public static void startImageJ() {
		// One ImageJ instance serves every test class in the JVM. NO_SHOW keeps its window hidden.
		if (IJ.getInstance() == null) new ImageJ(ImageJ.NO_SHOW);
	}

	public static ByteProcessor image(int w, int h, int grey) {
		ByteProcessor ip = new ByteProcessor(w, h);
		ip.setValue(grey);
		ip.fill();
		return ip;
	}

	// Fills an ellipse of the given centre and half axes with grey.
	public static ByteProcessor oval(ByteProcessor ip, int x, int y, int rx, int ry, int grey) {
		ip.setValue(grey);
		ip.fill(new OvalRoi(x - rx, y - ry, 2 * rx, 2 * ry));
		return ip;
	}

	// A new folder, with the trailing separator that ImageJ's DirectoryChooser gives.
	public static String folder() throws Exception {
		// Callers append file names directly, as in folder + "img.tif".
		return Files.createTempDirectory("pellets").toString() + File.separator;
	}

	public static String save(ByteProcessor ip, String folder, String name) {
		String path = folder + name;
		// TIFF is lossless, so tests can assert exact grey values read back.
		IJ.saveAs(new ImagePlus(name, ip), "Tiff", path);
		return path;
	}

	// Runs a settings dialog as a macro answers it: options are the dialog's keys, e.g. "pixel=778".
	public static void answer(String options, Runnable dialog) {
		// Macro.getOptions hands options only to threads whose name starts with "Run$_". The
		// dialog then reads them instead of showing.
		Thread.currentThread().setName("Run$_test");
		Macro.setOptions(options);
		// Cleared even if the dialog throws, so later dialogs aren't answered by stale options.
		try { dialog.run(); } finally { Macro.setOptions(null); }
	}

	// Three dark discs of radius 40, 65 and 90 and grey 30, 24 and 18 on the phase contrast background.
	public static ByteProcessor threeDiscs() {
		ByteProcessor ip = image(700, 300, 66);
		// Drawn out of size order, so smallest-first rows show that the plugin sorts.
		oval(ip, 550, 150, 90, 90, 18);
		oval(ip, 100, 150, 40, 40, 30);
		return oval(ip, 290, 150, 65, 65, 24);
	}

	// MeasureRois' rows for threeDiscs, smallest first: each disc's own area, grey level and roundness.
	public static void assertThreeDiscs(ResultsTable res) {
		assertEquals(3, res.size());
		int [] radius = {40, 65, 90}, grey = {30, 24, 18};
		for (int i = 0; i < 3; i++) {
			// Calibrated at 0.778 per pixel: radius 40 gives π·1600·0.605 ≈ 3040. The 3% tolerance
			// covers edge pixels.
			double area = Math.PI * radius[i] * radius[i] * 0.778 * 0.778;
			assertEquals(area, res.getValue("Area", i), 0.03 * area);
			assertEquals(grey[i], res.getValue("Mean", i), 0.5);
			assertTrue(res.getValue("Polar circularity", i) < 0.05);
		}
	}

	// A sharp dark disc on the left and one blurred with sigma 8 on the right, on a low-noise background.
	public static ByteProcessor sharpAndBlurredDiscs(int background) {
		ByteProcessor ip = oval(image(1000, 500, background), 750, 250, 60, 60, 18);
		// Blurred before the left disc is drawn, so only the right disc is soft. noise(1) below
		// then covers the whole image.
		ip.blurGaussian(8);
		// A fixed seed gives the same noise on every run.
		ImageProcessor.setRandomSeed(1);
		oval(ip, 250, 250, 60, 60, 18).noise(1);
		return ip;
	}

	// Two dark discs and, between them, an ellipse of 60x200 at (370,100), aspect ratio 3.3.
	public static ByteProcessor discsAndEllipse() {
		ByteProcessor ip = image(800, 400, 66);
		oval(ip, 150, 200, 70, 70, 18);
		// Half axes 30 and 100 give bounds (370,100,60,200) and aspect 200/60 ≈ 3.3.
		oval(ip, 400, 200, 30, 100, 18);
		return oval(ip, 650, 200, 50, 50, 18);
	}

	// A pellet of radius 90 whose outer 6 pixels (grey 45) are brighter than the rest (30) and its
	// core of radius 50 (18).
	public static ByteProcessor ringedPellet() {
		ByteProcessor ip = oval(image(400, 400, 66), 200, 200, 90, 90, 45);
		// Each fill covers the centre of the previous one. This leaves grey 45 from radius 84 to
		// 90 and grey 30 from 50 to 84.
		return oval(oval(ip, 200, 200, 84, 84, 30), 200, 200, 50, 50, 18);
	}

	// MeasureRois' band values for ringedPellet: the brightest band lies in the outer ring and the
	// dimmest further in, so the fluffy layer is thinner than the radius and the ratio below 1.
	public static void assertBrightOuterRing(ResultsTable res) {
		assertEquals(1, res.size());
		assertTrue(res.getValue("Fluf size", 0) < res.getValue("Min Feret", 0) / 4);
		double ratio = res.getValue("Fluf ratio", 0);
		assertTrue(ratio > 0 && ratio < 1);
	}

	// The one crop in the folder of a disc of grey 45 on 66: every outline pixel (black) lies on
	// the disc's edge, at its radius from its centre.
	public static void assertOutlineOnEdge(String folder) {
		File [] crops = new File(folder).listFiles();
		assertEquals(1, crops.length);
		ImageProcessor ip = IJ.openImage(crops[0].getPath()).getProcessor();
		double n = 0, cx = 0, cy = 0, outline = 0;
		for (int y = 0; y < ip.getHeight(); y++)
			for (int x = 0; x < ip.getWidth(); x++)
				if (ip.get(x, y) < 56) { n++; cx += x; cy += y; }
		cx /= n; cy /= n;
		double r = Math.sqrt(n / Math.PI);
		for (int y = 0; y < ip.getHeight(); y++)
			for (int x = 0; x < ip.getWidth(); x++)
				if (ip.get(x, y) < 22) {
					outline++;
					assertEquals(r, Math.hypot(x - cx, y - cy), 2);
				}
		// A full circle has about 6.3·r outline pixels, so more than 4·r means most of the edge is
		// drawn.
		assertTrue(outline > 4 * r);
	}
}
