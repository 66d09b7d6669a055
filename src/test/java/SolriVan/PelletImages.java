package SolriVan;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.Macro;
import ij.gui.OvalRoi;
import ij.process.ByteProcessor;

import java.io.File;
import java.nio.file.Files;

// Test helper: draws pellet images, saves them where the plug-ins look, answers dialogs.
public class PelletImages {

	// The plug-ins run inside ImageJ: its Results window lets Measure add rows instead of replacing them.
	public static void startImageJ() {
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
		return Files.createTempDirectory("pellets").toString() + File.separator;
	}

	public static String save(ByteProcessor ip, String folder, String name) {
		String path = folder + name;
		IJ.saveAs(new ImagePlus(name, ip), "Tiff", path);
		return path;
	}

	// Runs a settings dialog as a macro answers it: options are the dialog's keys, e.g. "pixel=778".
	public static void answer(String options, Runnable dialog) {
		Thread.currentThread().setName("Run$_test");
		Macro.setOptions(options);
		try { dialog.run(); } finally { Macro.setOptions(null); }
	}
}
