/*
 * Checks the box counter and the histogram statistics on drawn images whose expected values follow
 * from the drawing.
 */
package SolriVan;

import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.OvalRoi;
import ij.measure.ResultsTable;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;

import org.junit.Test;

public class FractalAndHistogramTest {

	@Test
	public void discAndItsOutlineAsMeasureRoisUsesThem() {
		ResultsTable rt = ResultsTable.getResultsTable();
		rt.reset();
		// Row 0 is added empty, so each of the two box-counter runs must add its own row, giving
		// three.
		rt.incrementCounter();
		ImagePlus impT = new ImagePlus("Mask", new OvalRoi(0, 0, 300, 300).getMask());
		FractalBoxCounterForMe FBC = new FractalBoxCounterForMe();
		FBC.run(impT.getProcessor());
		IJ.run(impT, "Find Edges", "");
		FBC.run(impT.getProcessor());
		assertEquals(3, rt.size());
		assertTrue(rt.getValue("D", 1) > 1.6);
		assertTrue(rt.getValue("D", 2) < 1.4);
	}

	@Test
	public void sideVarianceAroundTheMode() {
		ByteProcessor ip = PelletImages.image(100, 100, 100);
		// Sets pixels by index: the first 1000 to 96 and the next 500 to 103, leaving 8500 at the
		// mode 100.
		for (int i = 0; i < 1500; i++) ip.set(i, i < 1000 ? 96 : 103);
		int [] hist = new ImageHistogram().ImageHist(new ImagePlus("drawn", ip));
		double [] stats = new SideVariance().SideVar(hist, 10000);
		assertEquals(100, stats[1], 0);
		assertEquals(4, stats[0], 1e-9);
		// 500 pixels 3 above the mode give 4500, over the 9000 at or above it; stats[3] adds 1000
		// × 4² = 16000 and divides by all 10000.
		assertEquals(Math.sqrt(4500.0 / 9000), stats[2], 1e-9);
		assertEquals(Math.sqrt((16000.0 + 4500) / 10000), stats[3], 1e-9);
		// A float image still yields 256 bins.
		assertEquals(256, new ImageHistogram().ImageHist(new ImagePlus("float", new FloatProcessor(10, 10))).length);
	}
}
