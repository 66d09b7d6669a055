/*
 * Finds a histogram's tallest bin and returns the root-mean-square bin distances from it for the
 * bins below, the bins at or above, and all bins.
 */
package SolriVan;

public class SideVariance {

	public double[] SideVar(int [] tH , int pixels){
		
		double mean = 0.0, mode = 0.0, modeVal = 0.0, leftHand = 0.0, rightHand = 0.0, countL = 0.0, countR = 0.0;
		double []stats = new double[4]; //ldev, mode, rdev, totaldev
		 
		total:
			{
			for(int i=0; i<tH.length; i++){
				mean = mean + (i*tH[i]);
				// The strict comparison keeps the lowest index among tied tallest bins.
				if(tH[i]>mode){
					mode = tH[i];
					modeVal = i;
				}
			}
			mean = mean/pixels;
			break total;
			}
		stats[1] = modeVal;
		
		
		// spread of the histogram on each side of the mode
		for(int i=0; i<tH.length; i++){
			
			if(i<modeVal) {leftHand = leftHand + (tH[i]*Math.pow(modeVal-i, 2)); countL = countL + tH[i];}
			else {rightHand = rightHand + (tH[i]*Math.pow(i-modeVal, 2)); countR = countR + tH[i];}
		}
		// With the mode at bin 0, countL is 0, so ldev is NaN.
		double ldev = Math.sqrt(leftHand/countL);
		double rdev = Math.sqrt(rightHand/countR);
		double totaldev = Math.sqrt((leftHand + rightHand)/(countL+countR));
		stats[0] = ldev;
		stats[2] = rdev;
		stats[3] = totaldev;
		return(stats);	//ldev, mode, rdev, totaldev	
	}
}
