/*
 * Runs as an ImageJ plugin that turns folders of microscope tile images into tables of measured
 * objects. After PelMenu, SelFilter and SelFolders collect settings, each folder may have its
 * tiles renamed from a snake-ordered tile number to row and column names (RenFile) and stitched
 * into mosaic tiffs (ComFile). Every tif is then segmented into ROIs (MaskObjects), passed through
 * a filter macro, sorted (SortRois), pruned by DoubleChecker, optionally by FocusChecker and by
 * hand, and measured (MeasureRois). The methods share state through static fields: the settings,
 * the folder paths tFol and outFol, the image names, the current image Original, the RoiManager rm
 * and the table rt that ImageJ's Measure command fills; rows go to rtpart, saved per image, and to
 * rtout, saved once at the end.
 */
package SolriVan;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.gui.ImageWindow;
import ij.gui.Roi;
import ij.gui.WaitForUserDialog;
import ij.io.DirectoryChooser;
import ij.io.OpenDialog;
import ij.measure.ResultsTable;
import ij.plugin.Duplicator;
import ij.plugin.ImageCalculator;
import ij.plugin.PlugIn;
import ij.plugin.RoiEnlarger;
import ij.plugin.filter.ParticleAnalyzer;
import ij.plugin.frame.RoiManager;
import ij.process.FloatPolygon;
import ij.process.ImageProcessor;
import ij.text.TextWindow;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * All settings live in static fields, so the checkbox values chosen in one run become the dialog
 * defaults of the next run in the same session; the argument given to run is not read.
 */
public class Sparticlev3_ implements PlugIn
{
    /**
     * Option flags read back from the settings dialog; RenError is raised by RenFile when a tile
     * cannot be moved, and skip records whether the settings dialog was cancelled.
     */
    static boolean Ren, Com, Ana, Filter, Check, Excel, Outlines, FocusCheck ,RenError, skip, Reject, Dense;
    /**
     * Col is the tile column count of the scan; ShedSet is entered in micrometres and turned into
     * pixels in PelMenu; LowLimit and UpLimit are object area bounds in pixels; ImTypeIndex
     * selects the threshold mode in MaskObjects.
     */
    static int Col, ShedSet, LowLimit, ImTypeIndex, UpLimit;
    static String [] ImType;
    /**
     * NanPix is the pixel size in nanometres kept as text, because it is used as the digits after
     * "0." of a micron value; CenterName and shortName hold the current image name without its
     * extension.
     */
    static String NanPix, FilterPath, CenterName, renFol, inFol, outFol, tFol, shortName, BMT, BMF;
    static ArrayList<String> FolArray;
    /**
     * Takes whatever manager is open when the class loads; run empties and closes it and
     * MaskObjects replaces it again for every image.
     */
    static RoiManager rm= RoiManager.getInstance();
    /**
     * rt is swapped for ImageJ's system Results table in run, which the Measure command writes
     * into; rtout collects one row per object over the whole run and rtpart only the rows of the
     * current image.
     */
    static ResultsTable rt= new ResultsTable(), rtout= new ResultsTable(),rtpart= new ResultsTable();
    static ImagePlus Original;
    static WaitForUserDialog wfud;
    /**
     * Raised by a million per measured image, so object numbers in file names and hyperlinks do
     * not clash between images as long as an image has fewer than a million objects.
     */
    static int Identifier;
    static TextWindow RW;
    
    public void run(String arg)
    {
        // Sets JPEG quality 85, used by the object crops saved in MeasureRois, and the options
        // ImageJ uses when saving tables.
        IJ.run("Input/Output...", "jpeg=85 gif=-1 file=.csv use_file copy_row save_column");
        IJ.log("\\Clear");
        System.gc();
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        IJ.log(sdf.format(cal.getTime()));
        RW= ResultsTable.getResultsWindow();
        // A manager left from an earlier run is emptied and closed so its ROIs cannot be measured
        // again, then a hidden one takes its place.
        if (rm!=null  ){
            if (rm.getCount()>0){rm.runCommand("Select all");rm.runCommand("Delete");}
            rm.close();
        }
        rm = new RoiManager(true);
        rm.setVisible(false);
        IJ.run("Close All", "");
        // The last run's rtout became the Results table when it was shown, so each run starts a new one.
        rtout = new ResultsTable();
        // Ana is forced on before the dialog, so the Analyse checkbox always starts ticked while
        // the other checkboxes keep their previous values.
        Ana=true;
        PelMenu();
        // skip is true when the settings dialog was cancelled; nothing else runs then.
        if(!skip){
            SelFilter();
            SelFolders();
            for (int i=0; i <FolArray.size(); i++){
                System.gc();
                cal = Calendar.getInstance();
                IJ.log(sdf.format(cal.getTime()));
                RenError=false;
                // A rename failure skips combining and analysing for this folder only; later
                // folders are still processed.
                if(Ren){RenFile(i);} 
                if (RenError){
                    IJ.log(""+FolArray.get(i)+ " skipped due to renaming error");
                }else{
                    if(Com){ComFile(i);}
                    if(Ana){
                        tFol=FolArray.get(i);
                        IJ.log(tFol);
                        // With a mosaic built, the tifs to analyse are the mosaic files in the
                        // mosaic subfolder; otherwise they are the tifs in the chosen folder
                        // itself.
                        if (Com) {
                            outFol = tFol+ "/mosaic/";
                        }else{
                            outFol=tFol;
                        }
                        // The analysed subfolder receives the object crops; the rejected folder is
                        // made only when Reject is set.
                        new File(outFol + "/analysed").mkdir();
                        if (Reject){new File(tFol + "/rejected").mkdir();}
                        // The workbook is opened once per folder with the desktop's default
                        // program; if that fails, Excel is turned off for the rest of the run.
                        if(Excel){
                            String directory =IJ.getDirectory("plugins");
                            String ExcF1= "SolriVan/GraphLinker.xlsm";
                            try
                            {
                                Desktop.getDesktop().open(new File(directory+ExcF1)); 
                            }
                            catch (IOException err){
                                IJ.log(err.getMessage());
                                Excel=false;
                            }
                        }
                        File  tempFol = new File(outFol);
                        File [] LOF =tempFol.listFiles();
                        // From here rt is the system Results table that Measure fills; resetting
                        // it makes row 0 the next measurement, and the window stays hidden while
                        // images are processed.
                        rt = ResultsTable.getResultsTable();
                        rt.reset();
                        RW= ResultsTable.getResultsWindow();
                        if(RW!=null){RW.setVisible(false);}
                        // Files are handled in the order listFiles returns; non-tif entries such
                        // as subfolders and saved zips are passed over.
                        for (int l=0;l<LOF.length;l++){
                            String tFileName = LOF[l].toString();
                            if (tFileName.toLowerCase().endsWith(".tif") ) {	
                                // MaskObjects replaces the manager, so rm is read back from the
                                // current instance that ImageJ commands work on.
                                rm=MaskObjects(l, tFileName);
                                rm=RoiManager.getInstance();
                                // The filter macro works on the current image, so Original is
                                // shown before the call; Reject reaches the macro as the text
                                // "true" or "false".
                                Original.show();
                                ImageWindow Orwin= Original.getWindow();
                                Orwin.setVisible(false);
                                Original.show();
                                IJ.runMacroFile(FilterPath, ""+Reject);
                                Original.hide();     
                                // The order matters: SortRois renames and sorts the ROIs before
                                // the checkers walk them by index, and only the ROIs left after
                                // all checks are measured.
                                SortRois();
                                DoubleChecker();
                                if (FocusCheck){FocusChecker();}
                                // For a manual check the manager and image are shown and the
                                // plugin waits until OK is pressed; ROIs deleted meanwhile are not
                                // measured.
                                if (Check){
                                    rm.setVisible(true);
                                    Original.show();
                                    wfud= new WaitForUserDialog("Remove unwanted rois from the ROI manager and press OK when done");
                                    wfud.show();
                                    Original.hide();
                                }
                                MeasureRois();
                                if(RW!=null){RW.setVisible(true);}
                                rm.setVisible(true);
                                // Each image's rows are written to CenterName.xls in outFol and
                                // rtpart is cleared so the next image starts with an empty table.
                                try{	
                                    rtpart.saveAs(outFol+CenterName+".xls");
                                }catch (IOException e){
                                    IJ.log("Data could not be saved for "+CenterName);
                                }   
                                rtpart.reset();
                            }
                        }
                    }
                }
            }
            cal = Calendar.getInstance();
            IJ.log(sdf.format(cal.getTime()));
            // The combined table goes to the outFol of the last folder processed.
            if (Ana){
                rtout.show("Results");
                try{	
                    rtout.saveAs(outFol+"Results.xls");
                }catch (IOException e){
                    wfud= new WaitForUserDialog("Results could not be saved, please store them manually");
                    wfud.show();
                }
                
            }
            if (Excel){
                try{
                    Desktop.getDesktop().open(new File(outFol+"Results.xls")); 
                    
                }catch (IOException err){
                    IJ.log(err.getMessage());
                    Excel=false;
                 }
            }
            IJ.run("Close All", "");
        }
    }
    
    /**
     * For every ROI in the manager, measures Original, saves a crop as JPEG and appends one row to
     * both rtout and rtpart with shape values, two box-counting values, polar circularity and band
     * intensity values.
     */
    void MeasureRois(){
        // Calibrates one pixel as 0.NanPix micron, so NanPix "778" gives 0.778 µm and a padded
        // "050" gives 0.050 µm; every later value in rt is in these units.
        IJ.run(Original,"Set Scale...", "distance=1 known=0."+NanPix+" pixel=1 unit=micron");
        Roi [] tRoi = rm.getRoisAsArray();
        IJ.run("Set Measurements...", "area mean standard modal min centroid center perimeter bounding fit shape feret's integrated median skewness kurtosis area_fraction stack redirect=None decimal=2");
        Identifier+=1000000;
        for (int j=0; j<rm.getCount();j++){
            rtout.incrementCounter();
            rtpart.incrementCounter();
            rt.reset();
            // A clone is used so setLocation and enlarging below leave the ROI stored in the
            // manager untouched.
            Roi curRoi= (Roi) tRoi[j].clone();
            Original.setRoi(curRoi);
            IJ.run(Original,"Measure", "");
            // The crop margin is a tenth of the Feret value, taken as pixels and capped at 255; a
            // Feret of 450 gives a 45-pixel margin.
            int ENL= (int)(rt.getValue("Feret", 0)/10);
            if(ENL>255){ENL=255;}
            IJ.run(Original, "Enlarge...", "enlarge="+ENL+" pixel");
            // Duplicator copies the bounding rectangle of the enlarged selection, which is the
            // crop saved below.
            ImagePlus impT=new Duplicator().run(Original);
            if (Outlines){
                // The clone is moved by the margin so it lies over the object inside the crop,
                // then drawn into the crop's pixels.
                int Offset=(int)(rt.getValue("Feret", 0)/10);
                curRoi.setLocation(Offset, Offset);
                curRoi.drawPixels(impT.getProcessor());
                impT = new ImagePlus("outlined", impT.getProcessor());
            }
            IJ.saveAs(impT, "Jpeg", outFol+"/analysed/"+CenterName+"_Pellet_"+(Identifier+j)+".jpg");
            
            rtout.addValue("Title",CenterName);
            // The spreadsheet formula links to the saved crop and shows the object number as its
            // text, using ";" as argument separator.
            rtout.addValue("Hyperlink","=HYPERLINK(\""+outFol+"/analysed/"+CenterName+"_Pellet_"+(Identifier+j)+".jpg\";\""+(Identifier+j)+"\")");
            rtout.addValue("Area",rt.getValue("Area", 0));
            rtout.addValue("Mean",rt.getValue("Mean", 0));
            rtout.addValue("Stdev",rt.getValue("StdDev", 0));
            rtout.addValue("Round",rt.getValue("Round", 0));
            rtout.addValue("Circ.",rt.getValue("Circ.", 0));
            rtout.addValue("Max Feret",rt.getValue("Feret", 0));
            rtout.addValue("Min Feret",rt.getValue("MinFeret", 0));
            rtout.addValue("Perimeter",rt.getValue("Perim.", 0));
            rtout.addValue("Elipse Perimeter",rt.getValue("Major", 0));
            // The ratio divides the perimeter by the major axis of the fitted ellipse, the value
            // stored as Elipse Perimeter.
            rtout.addValue("Perimeter ratio",rt.getValue("Perim.", 0)/rt.getValue("Major", 0));
            rtout.addValue("Solidity",rt.getValue("Solidity", 0));
            // For a perfect circle of diameter d, sqrt(Area) is d·sqrt(π)/2, so
            // 2·sqrt(Area)/(sqrt(π)·Feret) is 1; solidity and roundness then lower the number for
            // less compact shapes.
            double MN= (2*Math.sqrt(rt.getValue("Area", 0))*rt.getValue("Solidity", 0)*rt.getValue("Round", 0))/(Math.sqrt(Math.PI)*rt.getValue("Feret", 0));
            rtout.addValue("Morphological Number",MN );
            
            
            rtpart.addValue("Title",CenterName);
            rtpart.addValue("Hyperlink","=HYPERLINK(\""+outFol+"/analysed/"+CenterName+"_Pellet_"+(Identifier+j)+".jpg\";\""+(Identifier+j)+"\")");
            rtpart.addValue("Area",rt.getValue("Area", 0));
            rtpart.addValue("Mean",rt.getValue("Mean", 0));
            rtpart.addValue("Stdev",rt.getValue("StdDev", 0));
            rtpart.addValue("Round",rt.getValue("Round", 0));
            rtpart.addValue("Circ.",rt.getValue("Circ.", 0));
            rtpart.addValue("Max Feret",rt.getValue("Feret", 0));
            rtpart.addValue("Min Feret",rt.getValue("MinFeret", 0));
            rtpart.addValue("Perimeter",rt.getValue("Perim.", 0));
            rtpart.addValue("Elipse Perimeter",rt.getValue("Major", 0));
            rtpart.addValue("Perimeter ratio",rt.getValue("Perim.", 0)/rt.getValue("Major", 0));
            rtpart.addValue("Solidity",rt.getValue("Solidity", 0));
            rtpart.addValue("Morphological Number",MN );
            
            // The mask covers the ROI's bounding box; the counter runs once on the filled mask and
            // once on its edges, and column D of rt rows 1 and 2, after the Measure row 0, gives
            // BMD and BSD.
            Original.setRoi(curRoi);
            curRoi.setLocation(0,0);
            impT=new ImagePlus("Mask",curRoi.getMask());
            FractalBoxCounterForMe FBC = new FractalBoxCounterForMe();
            FBC.run(impT.getProcessor());
            IJ.run(impT, "Find Edges", "");
            FBC.run(impT.getProcessor());
            rtout.addValue("BMD",rt.getValue("D", 1));
            rtout.addValue("BSD",rt.getValue("D", 2));
            rtout.addValue("Fractal quotient",(rt.getValue("D", 1)/rt.getValue("D", 2)));
            rtpart.addValue("BMD",rt.getValue("D", 1));
            rtpart.addValue("BSD",rt.getValue("D", 2));
            rtpart.addValue("Fractal quotient",(rt.getValue("D", 1)/rt.getValue("D", 2)));
            // Polar circularity is the standard deviation of the distances from the centre of mass
            // to the interpolated outline divided by their mean; radii alternating 9 and 11 give
            // mean 10, deviation 1 and 0.1, and a circle gives 0.
            FloatPolygon RoiData=tRoi[j].getInterpolatedPolygon();
            float [] xs = RoiData.xpoints; 
            float [] ys = RoiData.ypoints;	  
            // XM and YM come back in microns and are divided by the pixel width to match the
            // outline coordinates, which are in pixels.
            double XM=rt.getValue("XM", 0)/Original.getCalibration().pixelWidth;
            double YM=rt.getValue("YM", 0)/Original.getCalibration().pixelWidth;
            double [] Radii=new double [xs.length];
            double totaldist = 0;
            for(int k=0; k<xs.length; k++){
                Radii[k]=Math.sqrt(  Math.pow(xs[k]-XM,2)+Math.pow(ys[k]-YM,2) );
                totaldist+=Radii[k];
            }
            double av=totaldist/xs.length;
            double standarddevationsum = 0;
            for (int k=0; k<xs.length; k++){
                standarddevationsum+= Math.pow((Radii[k]-av),2);
            }   
            double standarddeviation = Math.sqrt (standarddevationsum/xs.length);
            rtout.addValue("Polar circularity",standarddeviation/av);
            rtpart.addValue("Polar circularity",standarddeviation/av);
            
            
            // BA and BI start as the area and mean of the whole ROI, so the first band is the ring
            // removed by the first shrink.
            double prevBA=0;
            double BI,BA = rt.getValue("Area", 0);
            BI=rt.getValue("Mean", 0);
            // Each shrink step is a fortieth of the minimum Feret rounded down, and at least one, so
            // the 20 bands reach towards the centre and the ROI always shrinks.
            double BS= Math.floor(rt.getValue("MinFeret", 0)/40);
            double tF=rt.getValue("MinFeret", 0)/40;
            if(BS==0){BS+=1;}
            double DM= 0, DI, DT, DMin = 255, DA;double [] BandArr =  new double [20];
            int maxP = 0;
            int minP = 0;
            curRoi= (Roi) tRoi[j].clone();
            Original.setRoi(curRoi);
            
            // shrink the roi band by band and record the mean intensity of each removed band
            for (int k = 0; k<20; k++){
                curRoi = RoiEnlarger.enlarge (curRoi, -BS);
                Original.setRoi(curRoi);
                rt.reset();
                IJ.run(Original,"Measure", "");
                prevBA=BA;
                double prevBI=BI;
                BA = rt.getValue("Area", 0);
                BI = rt.getValue("Mean", 0);
                // The band mean is the intensity lost divided by the area lost: previous area 100
                // at mean 50 and new area 80 at mean 55 give (5000 − 4400) / 20 = 30. When the
                // area no longer changes, the previous mean divided by the current area is stored
                // instead.
                DA=prevBA-BA;
                if(DA==0){
                    DT=prevBI;
                    DI =  DT/BA;
                }else{
                    DT = (prevBA*prevBI)-(BA*BI);
                    DI = DT/DA;
                }
                // DM starts at 0 and maxP is the one-based number of the brightest band; ties keep
                // the first, and maxP stays 0 if no band is above 0.
                if (DI>DM){DM = DI; maxP=k+1;}   
                BandArr[k]=DI;
            }   
            // The dimmest band is looked for only from the band after the brightest one inward,
            // starting from 255; minP is one-based like maxP.
            for (int k=maxP;k<20;k++){
                if (BandArr[k]<DMin){DMin=BandArr[k]; minP=k+1;}}
            // Uses the unrounded step tF: a minimum Feret of 200 gives tF 5, and maxP 3 gives (3 +
            // 1) × 5 = 20.
            rtout.addValue("Fluf size", (maxP+1)*tF);
            rtpart.addValue("Fluf size", (maxP+1)*tF);
            try {
                // maxP 3 and minP 7 give 3 / -4 = -0.75, so 0.75 after abs.
                rtout.addValue("Fluf ratio",Math.abs((double)maxP/(maxP-minP)));
                rtpart.addValue("Fluf ratio",Math.abs((double)maxP/(maxP-minP)));
                } catch (ArithmeticException e) {
                rtout.addValue("Fluf ratio", "Infinity");
                rtpart.addValue("Fluf ratio", "Infinity");
            }
            // Places the outermost band between the brightest and dimmest band: DM 80, outer band
            // 60 and DMin 40 give 20 / 40 = 0.5.
            rtout.addValue("Density ratio", (DM-BandArr[0])/(DM-DMin));
            rtpart.addValue("Density ratio", (DM-BandArr[0])/(DM-DMin));
        }                                         
    }
    
    /**
     * Checks each ROI's crop for edge strength in a band inside its outline and deletes ROIs whose
     * mean there is below 35; going from the last ROI to the first keeps the indices of the ROIs
     * not yet visited valid after a deletion.
     */
    void FocusChecker(){
        Roi [] tRoi = rm.getRoisAsArray();
        int AreaVal, EL, BS;
        for (int j=rm.getCount()-1; j>=0; j--){
            rt.reset();
            Roi curRoi= (Roi) tRoi[j].clone();
            Original.setRoi(curRoi);
            ImagePlus impT=new Duplicator().run(Original);
            curRoi.setLocation(0, 0);
            impT.setRoi(curRoi);
            IJ.run(impT, "Measure", "");
            AreaVal=(int) (rt.getValue("Area", 0));
            // The inward shift and band width grow with area: an area of 5000 gives a shift of 5
            // and a band of 10, while 200000 gives 20 and 40.
            if (AreaVal<1000){EL = -2; BS = 4;}else{if (AreaVal<10000){EL = -5; BS = 10;}else{ if(AreaVal<100000){EL = -10; BS =20;}else{EL = -20; BS =40;}}}
            IJ.run(impT, "Find Edges", "");
            IJ.run(impT, "Enlarge...", "enlarge="+EL);
            IJ.run(impT, "Make Band...", "band="+BS);
            IJ.run(impT, "Measure", "");
            // Row 1 holds the band measurement, taken after the whole-ROI measurement in row 0.
            if (rt.getValue("Mean", 1)<35){rm.select(j); rm.runCommand("Delete");}
        }
    }
    
    /**
     * Deletes any ROI larger than 50000 whose inverted, blurred crop holds more than one maximum;
     * it walks the ROIs from last to first so deletions do not shift those still to be checked.
     */
    void DoubleChecker(){
        Roi[] tRoi = rm.getRoisAsArray();
        int Maxes, AreaVal;
        for (int j=rm.getCount()-1; j>=0; j--){
            Roi curRoi= (Roi) tRoi[j].clone();
            Original.setRoi(curRoi);
            rt.reset();
            IJ.run("Set Measurements...", "area mean standard modal min centroid center perimeter bounding fit shape feret's integrated median skewness kurtosis area_fraction stack redirect=None decimal=2");
            ImagePlus impT=new Duplicator().run(Original);
            curRoi.setLocation(0, 0);
            impT.setRoi(curRoi);
            ImageProcessor IPT = impT.getProcessor();
            IJ.run(impT, "Measure", "");
            AreaVal=(int) (rt.getValue("Area", 0));
            IJ.run(impT, "Invert", "");
            IJ.setBackgroundColor(0, 0, 0);
            IPT.fillOutside(impT.getRoi());
            IJ.run(impT, "Select None", "");
            // The blur sigma is a tenth of the crop width by integer division, so a crop 95 pixels
            // wide is blurred with sigma 9.
            IJ.run(impT, "Gaussian Blur...", "sigma="+impT.getWidth()/10);
            IJ.run(impT,"Find Maxima...", "noise=0 output=Count exclude");
            // Find Maxima with Count output writes its count as row 1 of rt, after the area row 0.
            Maxes=(int) rt.getValue("Count", 1);
            if (Maxes>1 && AreaVal>50000){
                rm.select(j);
                rm.runCommand("Delete");
            }
            impT=null;
        }
    }
    
    /**
     * Saves the ROIs as they come from the filter, then renames each one after the area in row j
     * of rt and sorts the manager by those names.
     */
    void SortRois(){
        if (rm.getCount()!=0) {rm.runCommand("Save", ""+outFol+shortName+"_MeasuredRois.zip");}
        for(int j=0; j<rm.getCount(); j++){
            rm.select(j);
            String ArSt=""+rt.getValue("Area", j);
            // Names are padded with leading zeros to nine characters before the text sort, so
            // 1234.0 becomes 0001234.0 and sorts before 0012345.0.
            while(ArSt.length()<9){ArSt="0" + ArSt;}
            rm.runCommand("Rename", ArSt);
        }
        rm.runCommand("Sort");
    }
    
    /**
     * Opens one tif, segments it into a binary object mask, splits touching objects along short
     * watershed cuts only, and returns a fresh manager holding the objects between LowLimit and
     * UpLimit pixels.
     */
    RoiManager MaskObjects (int FileNum, String tFileName){
        if (rm==null){
            rm=new RoiManager();
            rm.setVisible(false);
            rm=RoiManager.getInstance();
        } else{
            if (rm.getCount()>0){rm.runCommand("Select all");rm.runCommand("Delete");}
            rm.close();
            rm=new RoiManager();
            rm.setVisible(false);
            rm=RoiManager.getInstance();
        }
        
        Original = IJ.openImage(tFileName);
        IJ.run(Original, "Set Scale...", "distance=0 known=0 pixel=1 unit=pixel");
        IJ.run(Original, "8-bit", "");
        String tName=Original.getTitle();
        // Removes the last four characters, the ".tif" the caller filters on.
        shortName=tName.substring(0, tName.length()-4);
        rt.reset();
        CenterName=shortName;
        Original.setTitle("Original");
        IJ.run("Set Measurements...", "area mean modal redirect=None decimal=2");
        IJ.run(Original, "Select All", "");
        IJ.run(Original,"Measure", "");
        // The most common grey value of the whole image is taken as the background level.
        int Bck= (int) (rt.getValue("Mode", 0));
        IJ.run("Set Measurements...", "area mean standard perimeter fit shape integrated area_fraction feret's redirect=None decimal=2");
        // Phase contrast images are scaled so the background lands on 66, the middle of the 50 to
        // 90 range thresholded below; a background of 33 doubles every pixel.
        if(ImTypeIndex==1){IJ.run(Original,"Multiply...", "value="+(66.0/Bck));}
        IJ.run("Colors...", "foreground=white background=black selection=yellow");
        IJ.run(Original, "Options...", "iterations=1 count=1 black pad edm=Overwrite");
        ImagePlus impA=Original.duplicate();
        if(ImTypeIndex==1){
            IJ.setThreshold(impA, 50, 90);
        }else if(ImTypeIndex==2){
            IJ.setThreshold(impA, 0, 10);
        }else{
            int[] Dim = impA.getDimensions();
            int pixels = Dim[0]*Dim[1];
            ImageHistogram IH = new ImageHistogram();
            int[] Hist=IH.ImageHist(impA);
            SideVariance SV = new SideVariance();
            double [] SideVar;
            SideVar=SV.SideVar(Hist, pixels);
            // The automatic range is centred on SideVar[1] and reaches 2.56 times SideVar[0] below
            // and 2.56 times SideVar[2] above; values 100, 4 and 6 give 89 to 115.
            IJ.setThreshold(impA, (int)(SideVar[1]-(2.56*SideVar[0])), (int)(SideVar[1]+(2.56*SideVar[2])));
            IJ.log(""+SideVar[1]+",  "+SideVar[2]);
        }
        IJ.run(impA, "Convert to Mask", "");
        // With black background set above, the thresholded range becomes white in the mask;
        // inverting makes the pixels outside that range the white objects.
        IJ.run(impA, "Invert", "");
        ImagePlus impB=FillHoles(impA);
        IJ.run(impB, "Dilate", "");
        IJ.run(impB, "Fill Holes", "");
        IJ.run(impB, "Erode", "");
        if (Dense){IJ.run(impB, "Watershed", "");}
        // Particles of at least UpLimit pixels are added only so they can be filled solid, holes
        // included, with the white foreground.
        IJ.run(impB, "Analyze Particles...",  "size="+UpLimit+"-Infinity circularity=0.00-1.00 show=Nothing add in_situ");
        Roi [] tRoi = rm.getRoisAsArray();
        for (int ii= tRoi.length-1; ii>=0;ii--){
            impB.setRoi(tRoi[ii]);
            IJ.run(impB, "Fill", "slice");
        }
        // The oversized particles are only filled; they leave the manager before the final count.
        rm.reset();
        
        ImagePlus impC=impB.duplicate();
        IJ.run(impC, "Gaussian Blur...", "sigma=25");
        IJ.setThreshold(impC, 150, 255);
        IJ.run(impC, "Convert to Mask", "");
        ImagePlus impD=impC.duplicate();
        if  (Dense){IJ.run(impD, "Watershed", "");}
        ImageCalculator ic = new ImageCalculator();
        
        // impC minus impD leaves just the cut lines the watershed made; without Dense both images
        // are the same and the difference is empty.
        ImagePlus impG= ic.run("subtract create",impC,impD);
        // SHOW_MASKS makes getOutputImage below return a
        // mask of the kept pieces. Sizes run from ShedSet, already converted to pixels, up to
        // UpLimit.
        ParticleAnalyzer PA = new ParticleAnalyzer(ParticleAnalyzer.SHOW_MASKS+ParticleAnalyzer.EXCLUDE_EDGE_PARTICLES, 0, rt, ShedSet, UpLimit);
        PA.analyze(impG);
        ImagePlus impF=PA.getOutputImage();
        impF.hide();
        // Adding the kept cut pieces back into the watershed image closes those cuts again, so
        // only cuts smaller than ShedSet still divide objects.
        ImagePlus impE= ic.run("add create", impD, impF);
        IJ.run(impE, "Erode", "");
        // Voronoi turns the remaining gaps into dividing lines, which after thresholding and
        // dilation are subtracted from the filled mask to separate the objects.
        IJ.run(impE, "Voronoi", "");
        IJ.setThreshold(impE, 1, 255);
        IJ.run(impE, "Convert to Mask", "");
        IJ.run(impE, "Dilate", "");
        ImagePlus impH= ic.run("subtract create", impB,impE);
        
        rt.reset();
        // Objects touching the border
        // are dropped, and the rest, from LowLimit to UpLimit pixels, become the ROIs measured
        // later.
        PA = new ParticleAnalyzer(ParticleAnalyzer.ADD_TO_MANAGER+ParticleAnalyzer.EXCLUDE_EDGE_PARTICLES, 0, rt, LowLimit, UpLimit);
        PA.setRoiManager(rm);
        PA.analyze(impH);
        if (rm.getCount()!=0){rm.runCommand("Save", ""+outFol+shortName+"_allRois.zip");}
        rm.setVisible(false);
        return rm;
    }
    
    // grows the canvas by one pixel towards each corner in turn so that holes touching the image border get filled too
    ImagePlus FillHoles (ImagePlus impFill){
        int Hei= impFill.getHeight();
        int Wid= impFill.getWidth();
        // The background is set to white so the row and column added by Canvas Size join touching
        // objects to two image sides, enclosing holes that open to the border; the colours are
        // reset to a black background before returning.
        IJ.run("Colors...", "foreground=white background=white selection=yellow");
        ImageProcessor IP= impFill.getProcessor();
        ImagePlus retImp = new ImagePlus ("Filled", IP);
        IJ.run(retImp, "Canvas Size...", "width="+(Wid+1)+" height="+(Hei+1)+" position=Top-Left");
        IJ.run(retImp, "Fill Holes", "");
        IJ.run(retImp, "Canvas Size...", "width="+Wid+" height="+Hei+" position=Top-Left");
        IJ.run(retImp, "Canvas Size...", "width="+(Wid+1)+" height="+(Hei+1)+" position=Top-Right");
        IJ.run(retImp, "Fill Holes", "");
        IJ.run(retImp, "Canvas Size...", "width="+Wid+" height="+Hei+" position=Top-Right");
        IJ.run(retImp, "Canvas Size...", "width="+(Wid+1)+" height="+(Hei+1)+" position=Bottom-Left");
        IJ.run(retImp, "Fill Holes", "");
        IJ.run(retImp, "Canvas Size...", "width="+Wid+" height="+Hei+" position=Bottom-Left");
        IJ.run(retImp, "Canvas Size...", "width="+(Wid+1)+" height="+(Hei+1)+" position=Bottom-Right");
        IJ.run(retImp, "Fill Holes", "");
        IJ.run(retImp, "Canvas Size...", "width="+Wid+" height="+Hei+" position=Bottom-Right");
        IJ.run("Colors...", "foreground=white background=black selection=yellow");
        return retImp;
    }
    
    /**
     * Stitches the tiles of one folder into mosaic tiffs of at most nCom by nCom tiles each,
     * reading the Im<row>_<col>.tif names that RenFile writes.
     */
    void ComFile(int FolNum){
        IJ.run("Close All", "");
        IJ.log("combining");
        File  tempFol;
        if (Ren){
            inFol=FolArray.get(FolNum) + "/renamed";
            tFol=FolArray.get(FolNum);
            outFol = tFol + "/mosaic";
            tempFol = new File(inFol);
        } else {
            tFol=FolArray.get(FolNum);
            outFol = tFol + "/mosaic";
            tempFol = new File(tFol);
            inFol=tFol;
        }
        new File(tFol + "/mosaic").mkdir();
        File [] LOF =tempFol.listFiles();
        // Rows are the whole number of files divided by Col; any leftover files are not used.
        int rowN=(int)Math.floor(LOF.length/Col);
        IJ.run("Close All", "");
        long MaxRam=Math.abs(IJ.maxMemory());
        // The tile count per mosaic side grows with the square root of ImageJ's memory limit: 4
        // GiB gives sqrt(4294967296) = 65536, divided by 5000 is 13, and it is capped at Col.
        int nCom=(int)Math.floor(Math.sqrt(MaxRam)/5000);
        IJ.log(""+nCom);
        if(nCom>Col){nCom=Col;}
        int colR= Col%nCom;
        int rowR=rowN%nCom;
        int nCIm;
        // With Col 20 and nCom 13 the remainder colR is 7, so two mosaics go across: one of 13
        // tile columns and a last one of 7.
        if (colR==0){nCIm=Col/nCom;}else{nCIm=((Col-colR)/nCom)+1 ;}
        int nRIm;
        if (rowR==0){nRIm=rowN/nCom;}else{nRIm=((rowN-rowR)/nCom)+1 ;}
        IJ.log(""+nRIm);
        int CS, RS;
        for (int j=1; j< (nRIm+1);j++){
            for (int jj=1; jj<(nCIm+1);jj++){
                if (jj==nCIm & colR!=0){CS=colR;}else{CS=nCom;}
                if (j==nRIm & rowR!=0){RS=rowR;}else{RS=nCom;}
                // The canvas is 1000 pixels plus 900 for each further tile, and tiles are inserted
                // at 900-pixel steps, so 7 tiles across give 6400 pixels.
                ImagePlus imp = IJ.createImage("Center", "8-bit black", 1000+((CS-1)*900), 1000+((RS-1)*900), 1);
                ImageProcessor impP=imp.getProcessor();
                for (int k =1; k<(RS+1);k++){
                    for (int kk=1; kk<(CS+1);kk++){
                        ImagePlus imp2= IJ.openImage(inFol+"/Im"+(k+((j-1)*nCom))+"_"+(kk+((jj-1)*nCom))+".tif");
                        ImageProcessor impP2=imp2.getProcessor();
                        impP.insert(impP2, (kk-1)*900, (k-1)*900);
                    }
                }
                // Without renaming, mosaics are named Mosaic<j>_<jj>.tif; with renaming, the name
                // begins with the CenterName last set by RenFile.
                if(!Ren){CenterName="Mosaic";}
                IJ.saveAs(imp, "Tiff", ""+outFol+"/"+CenterName+j+"_"+jj+".tif");
            }
        }
    }
    
    /**
     * Moves every tif whose name holds ")_p" and a tile number into the renamed subfolder as
     * Im<row>_<col>.tif, undoing the snake order of the scan.
     */
    void RenFile (int FolNum){
        tFol=FolArray.get(FolNum);
        renFol = tFol + "/renamed";
        new File(tFol + "/renamed").mkdir();
        File  tempFol = new File(tFol);
        File [] LOF =tempFol.listFiles();
        int posRen, FR, rowN, colN, renC;
        String tNewName, tFileName ;
        for (int ii=0; ii<LOF.length;ii++){
            tFileName = LOF[ii].toString();
            if (tFileName.toLowerCase().endsWith(".tif") && tFileName.indexOf(")_p")>=0) {
                // Tiles are named with ")_p" followed by the tile number and a four-character
                // extension; other tif files are left where they are.
                posRen=tFileName.indexOf(")_p");
                tNewName=tFileName.substring(posRen+3, tFileName.length()-4);
                CenterName = tFileName.substring(posRen+3);
                // Tile numbers start at 0; even rows run left to right and odd rows right to left.
                // With Col 20, tile 25 has FR 5 in row index 1, which is odd, so it becomes row 2,
                // column 15; tile 5 becomes row 1, column 6.
                FR= Integer.parseInt(tNewName)%Col;
                if (((Integer.parseInt(tNewName)-FR)/Col)%2==0){ //even
                    rowN=((Integer.parseInt(tNewName)-FR)/Col)+1;
                    colN=FR+1;
                } else {
                    rowN=((Integer.parseInt(tNewName)-FR)/Col)+1;
                    colN=Col-FR;
                }
                File newFile = new File(tFol+"/renamed/Im"+rowN+"_"+colN+".tif");
                
                boolean suc = LOF[ii].renameTo(newFile);
                renC=0;
                // A failed move is retried until the counter passes 5, seven attempts in all, and
                // then RenError is set so run skips the rest of this folder.
                while (suc==false){
                    newFile = new File(tFol+"/renamed/Im"+rowN+"_"+colN+".tif");
                    suc = LOF[ii].renameTo(newFile);
                    renC++;
                    if(renC>5 && !suc){
                        suc=true;
                        RenError=true;
                    }
                }
            }
        }
    }
    
    /**
     * With a custom filter chosen, the macro path comes from a file dialog; otherwise the base
     * filter in the plugins folder's SolriVan subfolder is used.
     */
    void SelFilter(){
        String name, directory;
        if(Filter){
            OpenDialog od = new OpenDialog("Please select the correct filter file", "");
            directory = od.getDirectory();
            name = od.getFileName();
            FilterPath=directory+name;
        }else{
            directory=IJ.getDirectory("plugins");
            name="SolriVan/Base_Filterv2.txt";
            FilterPath=directory+name;
            BMT=directory+"SolriVan/BMTrue.ijm";
            BMF=directory+"SolriVan/BMFalse.ijm";
        }
    }
    
    /**
     * Repeats a dialog whose message lists the folders added so far: Add opens a directory chooser
     * and appends the choice unless it is cancelled, while Done or Cancel ends the loop and keeps
     * the folders already added.
     */
    void SelFolders(){
        FolArray= new ArrayList<String>();
        boolean TheEnd=false;
        String  Fols="";
        while (!TheEnd){
            GenericDialog gd = new GenericDialog("Folders to analyse");
            gd.addMessage(Fols);
            gd.enableYesNoCancel ("Add", "Done");
            gd.showDialog();
            if (gd.wasCanceled()){
                IJ.log("User clicked 'Cancel'");
                TheEnd=true;
            } else if(gd.wasOKed()){
                DirectoryChooser DC = new DirectoryChooser("Select the folders you want to analyze");
                String tDir=DC.getDirectory();
                if (tDir!=null){
                    FolArray.add(tDir);
                    Fols=Fols+tDir+"\n";
                }
            } else{
                IJ.log("User clicked 'Done'");
                IJ.log("Now starting analysis");
                TheEnd=true;
            }
        }
    }
    
    /**
     * Builds the settings dialog; the numeric defaults are reset on every call, while the
     * checkboxes show the previous static values.
     */
    void PelMenu(){
        ImType= new String [] {"Automatic", "Phase contrast", "Fluorescence"};
        Col=20;
        ShedSet= 200;
        LowLimit=200;
        UpLimit=1000000;
        GenericDialog gd = new GenericDialog("Settings");
        gd.addCheckbox("Rename Tile Images", Ren);
        gd.addMessage("Correct column number\nis essential for proper\nmosaic reconstruction");
        gd.addNumericField("-- Column count: ", Col, 0);
        gd.addCheckbox("Build mosaic image", Com);
        gd.addCheckbox("Analyse image", Ana);
        gd.addMessage("____________________________");
        gd.addChoice("Image Type", ImType, ImType[0]);
        gd.addCheckbox("Use custom filter", Filter);
        gd.addCheckbox("Inspect results manually", Check);
        gd.addCheckbox("Open results in Excel", Excel);
        gd.addCheckbox("Save with outlines", Outlines);
        gd.addCheckbox("Remove out of focus objects", FocusCheck);
        gd.addCheckbox("High density images", Dense);
        gd.addStringField("Pixel size in nanometers", "778", 10);
        gd.addNumericField("Maximum Watershed length: ", ShedSet, 0, 12, "Micrometers");
        gd.addNumericField("Minimum object size: ", LowLimit, 0, 12, "Pixels");
        gd.addNumericField("Maximum object size: ", UpLimit, 0, 12, "Pixels");
        gd.addCheckbox("Store rejected data", Reject);
        
        gd.showDialog();
        // ImageJ returns the values of each kind in the order they were added, so these reads must
        // follow the order of the checkboxes, then the numeric fields, the choice and the string
        // field.
        Ren=gd.getNextBoolean();
        Com=gd.getNextBoolean();
        Ana=gd.getNextBoolean();
        Filter=gd.getNextBoolean();
        Check=gd.getNextBoolean();
        Excel=gd.getNextBoolean();
        Outlines=gd.getNextBoolean();
        FocusCheck=gd.getNextBoolean();
        Dense=gd.getNextBoolean();
        Reject=gd.getNextBoolean();
        Col=(int)gd.getNextNumber();
        ShedSet=(int)gd.getNextNumber();
        LowLimit=(int)gd.getNextNumber();
        UpLimit=(int)gd.getNextNumber();
        ImTypeIndex=gd.getNextChoiceIndex();
        NanPix= gd.getNextString();
        // Short values get leading zeros so they stay nanometres: "5" becomes "005", giving 0.005
        // µm.
        while(NanPix.length()<3){NanPix="0"+NanPix;}
        String pixVal="0."+NanPix;
        // The watershed length in micrometres becomes pixels: 200 at 0.778 µm per pixel gives 257.
        ShedSet=(int)(ShedSet/Double.parseDouble(pixVal));
        skip=gd.wasCanceled();
    }
    
    
}
