/*
 * Estimates the box-counting dimension of an image's non-zero pixels. It finds their bounding box
 * and tiles it with square boxes of each size in SIZES, counting the boxes that hold a non-zero
 * pixel. It then fits log count against log size with a straight line and stores minus the slope.
 */
package SolriVan;

import ij.measure.CurveFitter;
import ij.measure.ResultsTable;
import ij.process.ImageProcessor;

public class FractalBoxCounterForMe {
	
	/**
	 * Box edges in pixels; each size gives one point of the fit.
	 */
	static final int [] SIZES = {2, 3, 4, 6, 8, 12, 16, 32, 64};
	
	// Box-counting (capacity) dimension of the non-zero pixels of ip, added as column "D" in a new
	// row of the system results table.
	public void run(ImageProcessor ip) {
		
		int w = ip.getWidth(), h = ip.getHeight();
		int x0 = w, y0 = h, x1 = -1, y1 = -1;
		for (int y=0; y<h; y++){
			for (int x=0; x<w; x++){
				if (ip.get(x, y)!=0){
					x0 = Math.min(x0, x); x1 = Math.max(x1, x);
					y0 = Math.min(y0, y); y1 = Math.max(y1, y);
				}
			}
		}
		double [] logSize = new double[SIZES.length];
		double [] logCount = new double[SIZES.length];
		for (int i=0; i<SIZES.length; i++){
			int s = SIZES[i], count = 0;
			for (int by=y0; by<=y1; by+=s){
				for (int bx=x0; bx<=x1; bx+=s){
					// Boxes at the right and bottom edges are clipped to the bounding box, so a
					// partial box still counts; the labelled break leaves the box at its first
					// non-zero pixel.
					boxes:
					for (int y=by; y<Math.min(by+s, y1+1); y++){
						for (int x=bx; x<Math.min(bx+s, x1+1); x++){
							if (ip.get(x, y)!=0){count++; break boxes;}
						}
					}
				}
			}
			logSize[i] = Math.log(s);
			logCount[i] = Math.log(count);
		}
		CurveFitter cf = new CurveFitter(logSize, logCount);
		cf.doFit(CurveFitter.STRAIGHT_LINE);
		ResultsTable rt = ResultsTable.getResultsTable();
		rt.incrementCounter();
		// A filled region gives counts near (L/s)², slope -2 and D near 2; a one-pixel outline
		// gives about L/s and D near 1.
		rt.addValue("D", -cf.getParams()[1]);
	}
}
