/*
 * Runs an ImageJ plugin that, for each folder the user picks, can rename serpentine-numbered tile
 * images to row and column names, stitch them into mosaic TIFFs, and segment and measure the
 * objects in each TIFF. PelMenu fills static settings, then SelFilter and SelFolders fix the
 * filter macro path and the folder list before run loops over the folders. For each image,
 * MaskObjects builds ROIs in the shared RoiManager. A filter macro, SortRois, DoubleChecker and
 * the optional FocusChecker then act on those ROIs, and MeasureRois writes shape, fractal, radial
 * and band-intensity values. The static rt is the system Results table that every Measure command
 * fills, so each step reads the rows it just produced before the next reset. Per-image rows go to
 * rtpart and are saved next to the image; rtout gathers every row and is saved and shown at the
 * end.
 */
import SolriVan.FractalBoxCounterForMe;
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
 * All settings and working state live in static fields, so a value set by one method is read by
 * the next, and values carry over between runs in the same ImageJ session.
 */
public class PelletAnalysisJava implements PlugIn {

        /**
         * Option flags read from PelMenu, plus RenError, which RenFile sets to skip a folder, and
         * skip, which is set when the settings dialog is cancelled.
         */
        static boolean Ren, Com, Ana, Filter, Check, Excel, Outlines, FocusCheck, RenError, skip, Reject;
        /**
         * Col is the number of tile columns. ShedSet, LowLimit and UpLimit are particle sizes in
         * pixels. ImTypeIndex is 0 for phase contrast and 1 for fluorescence.
         */
        static int Col, ShedSet, LowLimit, ImTypeIndex, UpLimit;
        static String[] ImType;
        /**
         * tFol is the selected folder, inFol and outFol are the source and output folders of the
         * current step, and renFol is the renamed-tile folder. shortName is the image title minus
         * its last four characters, and CenterName is the name used for output files.
         */
        static String NanPix, FilterPath, CenterName, renFol, inFol, outFol, tFol, shortName, BMT, BMF;
        static ArrayList<String> FolArray;
        /**
         * Holds whatever ROI Manager is open when the class loads; run and MaskObjects replace it,
         * and the other methods use whatever instance it points to at that moment.
         */
        static RoiManager rm = RoiManager.getInstance();
        /**
         * run points rt at the system Results table, so Measure commands fill it. rtout collects
         * one row per measured object over all images and folders; rtpart holds only the rows of
         * the current image.
         */
        static ResultsTable rt = new ResultsTable(), rtout = new ResultsTable(), rtpart = new ResultsTable();
        /**
         * The 8-bit image under analysis. MaskObjects opens it, and every later step sets its ROIs
         * on it.
         */
        static ImagePlus Original;
        static WaitForUserDialog wfud;
        /**
         * Pellet number base. MeasureRois adds 1000000 per image and it is never reset, so the
         * numbers keep growing across runs within one session.
         */
        static int Identifier;
        static TextWindow RW;

        public void run(String arg) {
                // Sets the JPEG quality to 85 for the crops saved by MeasureRois, along with the
                // options used when tables are saved.
                IJ.run("Input/Output...", "jpeg=85 gif=-1 file=.csv use_file copy_row save_column");
                IJ.log("\\Clear");
                System.gc();
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                IJ.log(sdf.format(cal.getTime()));
                RW = ResultsTable.getResultsWindow();
                if (rm != null) {
                        rm.close();
                }
                // A fresh manager per run, so no ROIs remain from an earlier run.
                rm = new RoiManager();
                IJ.run("Close All", "");
                // The last run's rtout became the Results table when it was shown, so each run starts a new one.
                rtout = new ResultsTable();

		// Analysis is preselected in the dialog on every run, while the other checkboxes keep
		// their last values.
		Ana = true;

                // PelMenu must come first: SelFilter reads Filter, and the folder steps rely on
                // Col, the size limits and the pixel size it sets. A cancelled dialog ends the run
                // here.
                PelMenu();
                if (skip) {
                        return;
                }
                SelFilter();
                SelFolders();
                for (int i = 0; i < FolArray.size(); i++) {
                        System.gc();
                        cal = Calendar.getInstance();
                        IJ.log(sdf.format(cal.getTime()));
                        RenError = false;
                        if (Ren) {
                                // Renaming comes before ComFile so that the mosaic builder can
                                // find the IM<row>_<col>.tif names in the renamed folder.
                                RenFile(i);
                        }
                        if (RenError) {
                                IJ.log(FolArray.get(i) + " skipped due to renaming error");
                        } else {
                                if (Com) {
                                        ComFile(i);
                                }
                                if (Ana) {
                                        tFol = FolArray.get(i);
                                        if (Com) {
                                                // With a mosaic built, the mosaic TIFFs are
                                                // analysed; otherwise the folder's own TIFF files
                                                // are.
                                                outFol = tFol + "/mosaic/";
                                        } else {
                                                outFol = tFol;
                                        }
                                       // SortRois, MaskObjects and MeasureRois add file names
                                       // directly after outFol; the crops go to outFol/analysed.
                                       new File(outFol + "/analysed").mkdir();
                                      new File(tFol + "/rejected").mkdir();
                                        // The workbook is opened once per folder. If opening
                                        // fails, the option is switched off, so the final open of
                                        // Results.xls is skipped as well.
                                        if (Excel) {
                                                String directory = IJ.getDirectory("plugins"),
                                                        ExcF1 = "SolriVan/GraphLinker.xlsm";
                                                try {
                                                        Desktop.getDesktop().open(new File(directory + ExcF1));
                                                } catch (IOException err) {
                                                        IJ.log(err.getMessage());
                                                        Excel = false;
                                                }
                                        }
                                        File tempFol = new File(outFol);
                                        // The listing is taken once, so files written during the
                                        // loop are not revisited. Only names ending in .tif are
                                        // analysed, which leaves the zip and xls outputs alone.
                                        File[] LOF = tempFol.listFiles();
                                        // rt now refers to the system Results table, which is
                                        // where the Measure commands in the later steps write
                                        // their rows.
                                        rt = ResultsTable.getResultsTable();
                                        rt.reset();
                                        for (int l = 0; l < LOF.length; l++) {
                                                String tFileName = LOF[l].toString();
                                                if (tFileName.toLowerCase().endsWith(".tif")) {
                                                        rm = MaskObjects(l, tFileName);
                                                        // MaskObjects closed and replaced the manager, so
                                                        // the live instance is fetched again.
                                                        rm = RoiManager.getInstance();
                                                        // Original is shown so that it becomes the current
                                                        // image for the filter macro, and its window is
                                                        // hidden straight away.
                                                        Original.show();
                                                        ImageWindow Orwin = Original.getWindow();
                                                                                                       Orwin.setVisible(false);
                                                                        RW = ResultsTable.getResultsWindow();
                                                        RW.setVisible(false);
                                                        // The macro receives the Reject flag as the string
                                                        // true or false.
                                                        IJ.runMacroFile(FilterPath, "" + Reject);
                                                                RW = ResultsTable.getResultsWindow();
                                                                if (RW != null) {
                                                                    RW.setVisible(false);
                                                                }
                                                        Original.hide();
                                                        // The order matters. SortRois reads areas from rt.
                                                        // The two checkers delete ROIs starting from the end
                                                        // of the list, so lower indices stay valid. Only the
                                                        // ROIs left after that, and after the manual check,
                                                        // are measured.
                                                        SortRois();
                                                        DoubleChecker();
                                                        if (FocusCheck) {
                                                                FocusChecker();
                                                        }
                                                        if (Check) {
                                                                rm.setVisible(true);
                                                                Original.show();
                                                                wfud = new WaitForUserDialog("Remove unwanted rois from the ROI manager and press OK when done");
                                                                wfud.show();
                                                                Original.hide();
                                                        }
                                                        MeasureRois();
                                                        if (RW != null) {
                                                                RW.setVisible(true);
                                                        }
                                                        rm.setVisible(true);
                                                       try {
                                                                // Each image's rows are saved as <CenterName>.xls in
                                                                // outFol, then cleared, so rtpart never mixes
                                                                // images.
                                                                rtpart.saveAs(outFol + CenterName + ".xls");
                                                        } catch (IOException e) {
                                                                IJ.log("Data could not be saved for " + CenterName);
                                                        }
                                                        rtpart.reset();
                                                }
                                        }
                                }
                        }
                }
                cal = Calendar.getInstance();
                IJ.log(sdf.format(cal.getTime()));
                if (Ana) {
                        rtout.show("Results");
                        try {
                                // Results.xls is written to the outFol of the last folder
                                // processed, but it holds the rows of all folders.
                                rtout.saveAs(outFol + "Results.xls");
                        } catch (IOException e) {
                                wfud = new WaitForUserDialog("Results could not be saved, please store them manually");
                                wfud.show();
                        }
                }
                if (Excel) {
                        try {
                                Desktop.getDesktop().open(new File(outFol + "Results.xls"));
                        } catch (IOException err) {
                                IJ.log(err.getMessage());
                                Excel = false;
                        }
                }
                IJ.run("Close All", "");
        }

        void AnalyzeFiles() {
        }

        void MeasureRois() {
                // Calibrates Original in microns for every measurement below. A pixel size of 778
                // gives known=0.778, and a size of 45, padded to 045, gives 0.045.
                IJ.run(Original, "Set Scale...", "distance=1 known=0." + NanPix + " pixel=1 unit=micron");
                Roi[] tRoi = rm.getRoisAsArray();
                IJ.run("Set Measurements...", "area mean standard modal min centroid center perimeter bounding fit shape feret's integrated median skewness kurtosis area_fraction stack redirect=None decimal=2");
                // Each image gets its own block of pellet numbers. For the first image of a
                // session the base is 1000000, so ROI 3 is numbered 1000003.
                Identifier = Identifier + 1000000;
                for (int j = 0; j < rm.getCount(); j++) {
                        rtout.incrementCounter();
                        rtpart.incrementCounter();
                        // Clearing rt before each ROI keeps that ROI's measurement in row 0.
                        rt.reset();
                        Roi curRoi = (Roi) tRoi[j].clone();
                        Original.setRoi(curRoi);
                        // Row 0 holds ROI j; later values in this iteration read this row.
                        IJ.run(Original, "Measure", "");
                        // The Feret value here is in calibrated units and is used as a pixel count
                        // for the margin around the crop.
                        IJ.run(Original, "Enlarge...", "enlarge=" + (int) (rt.getValue("Feret", 0) / 10) + " pixel");
                        // The duplicate is cropped to the bounding box of the enlarged selection.
                        ImagePlus impT = new Duplicator().run(Original);
                        if (Outlines) {
                           // The enlargement moves the crop edge out by Feret/10 pixels on every side, so
                           // the original outline sits at that offset; for a Feret of 57, the
                           // offset is 5.
                           int Offset = (int) (rt.getValue("Feret", 0) / 10); //offset of the ROI inside the enlarged crop
                                curRoi.setLocation(Offset, Offset);
                                curRoi.drawPixels(impT.getProcessor());
						impT = new ImagePlus("outlined", impT.getProcessor());
                        }
                        IJ.saveAs(impT, "Jpeg", outFol + "/analysed/" + CenterName + "_Pellet_" + (Identifier + j) + ".jpg");
                        rtout.addValue("Title", CenterName);
                        // A spreadsheet formula linking to the saved crop. Its arguments are
                        // separated by a semicolon, and the pellet number is shown as the link
                        // text.
                        rtout.addValue("Hyperlink", "=HYPERLINK(\"" + outFol + "/analysed/" + CenterName + "_Pellet_" + (Identifier + j) + ".jpg\";\"" + (Identifier + j) + "\")");
                        rtout.addValue("Area", rt.getValue("Area", 0));
                        rtout.addValue("Mean", rt.getValue("Mean", 0));
                        rtout.addValue("Stdev", rt.getValue("StdDev", 0));
                        rtout.addValue("Round", rt.getValue("Round", 0));
                        rtout.addValue("Circ.", rt.getValue("Circ.", 0));
                        rtout.addValue("Max Feret", rt.getValue("Feret", 0));
                        rtout.addValue("Min Feret", rt.getValue("MinFeret", 0));
                        rtout.addValue("Perimeter", rt.getValue("Perim.", 0));
                        rtout.addValue("Elipse Perimeter", rt.getValue("Major", 0));
                        // Perimeter is divided by the Major value, which is also stored under the
                        // Elipse Perimeter heading.
                        rtout.addValue("Perimeter ratio", (rt.getValue("Perim.", 0) / rt.getValue("Major", 0)));
                        rtout.addValue("Solidity", rt.getValue("Solidity", 0));
                        // Equals Solidity times Round times the diameter of the equal-area circle
                        // divided by Feret. For a circle of radius r, sqrt(Area) is r·sqrt(pi) and
                        // Feret is 2r, so with Solidity and Round both 1 the value is 1.
                        double MN = 2 * Math.sqrt(rt.getValue("Area", 0)) * rt.getValue("Solidity", 0) * rt.getValue("Round", 0) / (Math.sqrt(Math.PI) * rt.getValue("Feret", 0));
                        rtout.addValue("Morphological Number", MN);
                        // rtpart receives the same values as rtout, so the per-image file matches
                        // the combined rows.
                        rtpart.addValue("Title", CenterName);
                        rtpart.addValue("Hyperlink", "=HYPERLINK(\"" + outFol + "/analysed/" + CenterName + "_Pellet_" + (Identifier + j) + ".jpg\";\"" + (Identifier + j) + "\")");
                        rtpart.addValue("Area", rt.getValue("Area", 0));
                        rtpart.addValue("Mean", rt.getValue("Mean", 0));
                        rtpart.addValue("Stdev", rt.getValue("StdDev", 0));
                        rtpart.addValue("Round", rt.getValue("Round", 0));
                        rtpart.addValue("Circ.", rt.getValue("Circ.", 0));
                        rtpart.addValue("Max Feret", rt.getValue("Feret", 0));
                        rtpart.addValue("Min Feret", rt.getValue("MinFeret", 0));
                        rtpart.addValue("Perimeter", rt.getValue("Perim.", 0));
                        rtpart.addValue("Elipse Perimeter", rt.getValue("Major", 0));
                        rtpart.addValue("Perimeter ratio", (rt.getValue("Perim.", 0) / rt.getValue("Major", 0)));
                        rtpart.addValue("Solidity", rt.getValue("Solidity", 0));
                        rtpart.addValue("Morphological Number", MN);
                        Original.setRoi(curRoi);
                        // Moving the ROI to the origin makes its mask a standalone binary image of
                        // the object.
                        curRoi.setLocation(0, 0);
                       impT = new ImagePlus("Mask", curRoi.getMask());
                        FractalBoxCounterForMe FBC = new FractalBoxCounterForMe();
                        // The counter runs twice, first on the filled mask and then on its edges.
                        // The D values are then read from rows 1 and 2 of rt, after the row-0
                        // measurement, and their ratio is stored as the fractal quotient.
                        FBC.run(impT.getProcessor());
                        IJ.run(impT, "Find Edges", "");
                        FBC.run(impT.getProcessor());
                        rtout.addValue("BMD", rt.getValue("D", 1));
                        rtout.addValue("BSD", rt.getValue("D", 2));
                        rtout.addValue("Fractal quotient", rt.getValue("D", 1)/rt.getValue("D", 2));
                        rtpart.addValue("BMD", rt.getValue("D", 1));
                        rtpart.addValue("BSD", rt.getValue("D", 2));
                        rtpart.addValue("Fractal quotient", rt.getValue("D", 1)/rt.getValue("D", 2));
                        // The polygon comes from the untouched ROI, so its points are in
                        // Original's pixel coordinates.
                        FloatPolygon RoiData = tRoi[j].getInterpolatedPolygon();
                        float[] xs = RoiData.xpoints;
                        float[] ys = RoiData.ypoints;
                        // XM and YM are in microns after calibration. Dividing by the pixel width
                        // brings them into the same pixel space as the polygon points.
                        double XM = rt.getValue("XM",0)/Original.getCalibration().pixelWidth;
                        double YM = rt.getValue("YM",0)/Original.getCalibration().pixelWidth;
                        double[] Radii = new double[xs.length];
                        double totaldist = 0;
                        for (int k = 0; k< xs.length;k++)
                            {
                            Radii[k]= Math.sqrt(Math.pow(xs[k]-XM,2)+Math.pow(ys[k]-YM,2));
                            totaldist+= Radii[k];
                        }
                        double av = totaldist/xs.length;
                        double standarddevationsum = 0;
                        for (int k = 0; k< xs.length;k++)
                            {
                            standarddevationsum +=Math.pow(Radii[k]-av,2);
                        }
                        // The population standard deviation of boundary-to-centroid distances,
                        // divided by their mean, is 0 for a circle and grows with irregularity.
                        double standarddeviation = Math.sqrt(standarddevationsum/xs.length);
                        rtout.addValue("Polar circularity", standarddeviation/av);
                        rtpart.addValue("Polar circularity", standarddeviation/av);
                        // Bookkeeping for the band analysis: BA and BI are the area and mean of
                        // the current shrunken ROI, DI is the mean of the band just removed, DM
                        // and maxP track the brightest band, and DMin and minP track the darkest
                        // band after it.
                        double BA=0, prevBA=0, BI=0, DI=0, DA=0, DT=0, DM=0, DMin = 255, BS, prevBI, tF;
                        double[] BandArr = new double[20];
                        int maxP =0;
                        int minP =0;
                        // The whole object is the starting reference for the first band.
                        BA = rt.getValue("Area", 0);
                        BI = rt.getValue("Mean", 0);
                        // The band width is the floor of a fortieth of MinFeret, at least 1, so the
                        // 20 erosions of that width reach towards the centre.
                        BS=Math.floor(rt.getValue("MinFeret", 0)/40);
                        tF=rt.getValue("MinFeret", 0)/40;
                        if (BS==0){
                            BS++;}
                        // A fresh clone is taken because curRoi was moved to the origin above.
                        curRoi=(Roi) tRoi[j].clone();
                        Original.setRoi(curRoi);
                        // shrink the ROI band by band and record the mean intensity of each removed band
                        for(int k =0; k<20;k++){
                       
                        // A negative enlargement shrinks the ROI by BS pixels, so each pass peels
                        // off one band.
                        curRoi = RoiEnlarger.enlarge(curRoi, -BS);
                        Original.setRoi(curRoi);
                        rt.reset();
                        IJ.run(Original, "Measure", "");
                        prevBA = BA;
                        prevBI = BI;
                        BA = rt.getValue("Area", 0);
                        BI = rt.getValue("Mean", 0);
                        // The band's mean comes from the difference in total intensity between the
                        // two ROIs. For example, area 1000 with mean 50 shrinking to area 800 with
                        // mean 45 gives DT = 50000 − 36000 = 14000 over DA = 200, so DI is 70.
                        DA = prevBA - BA;
						// If the shrink removed no area, the band is empty, so the previous mean
						// divided by the current area is stored instead.
						if (DA == 0){
                            DT = prevBI;
                            DI = DT / BA;
						} else {
                            DT = (prevBA * prevBI) - (BA * BI);
                            DI = DT / DA;
                            
                        }
                        // maxP is one-based, and the strict comparison keeps the first of equal
                        // maxima. If no band mean is above 0, maxP stays 0.
                        if (DI > DM) {
                            DM = DI;
                            maxP = k+1;
                        }
                        BandArr[k] = DI;
                    }
                    // Starting at index maxP, the search begins with the band just inside the
                    // brightest one. DMin starts at 255, the top of the 8-bit range.
                    for(int k =maxP;k<20;k++){
                        if(BandArr[k]<DMin) 
                                {
                                DMin = BandArr[k];
                                minP = k+1;
                                }
                    }
                    // With maxP 3 and tF 2.5, the fluff size is 4 × 2.5 = 10.
                    rtout.addValue("Fluf size", (maxP+1)*tF);
                    rtpart.addValue("Fluf size", (maxP+1)*tF);
                    try {
                       // The ratio is negative before abs when minP is greater than maxP.
                       rtout.addValue("Fluf ratio",Math.abs((double)maxP/(maxP-minP)));
                       rtpart.addValue("Fluf ratio",Math.abs((double)maxP/(maxP-minP)));
                    }
                    catch (ArithmeticException e){
                       rtout.addValue("Fluf ratio","Infinity");
                       rtpart.addValue("Fluf ratio","Infinity");
                    }
                    // This is 0 when the outer band is the brightest. With DM 120, an outer band
                    // of 60 and DMin 40, it is 60/80 = 0.75.
                    rtout.addValue("Density ratio",((DM-BandArr[0])/(DM-DMin)));
                    rtpart.addValue("Density ratio",((DM-BandArr[0])/(DM-DMin)));
                }             
        }

        /**
         * Removes ROIs whose edge band is weak. It measures each object, runs edge detection on a
         * crop of it, measures a band just inside the outline, and deletes the ROI when that
         * band's mean is below 35. It walks the list backwards so that a deletion never shifts the
         * indices still to be visited.
         */
        void FocusChecker() {
                int AreaVal, BS, EL;
                Roi[] tRoi = rm.getRoisAsArray();
                for (int j = rm.getCount() - 1; j >= 0; j--) {
                        rt.reset();
                        Roi curRoi = (Roi) tRoi[j].clone();
                        Original.setRoi(curRoi);
                        ImagePlus impT = new Duplicator().run(Original);
                        curRoi.setLocation(0, 0);
                        impT.setRoi(curRoi);
                        IJ.run(impT, "Measure", "");
                        AreaVal = (int) rt.getValue("Area", 0);
                        // Shrink and band width scale with object area. For example, an area of
                        // 5000 pixels falls in the second tier: shrink by 5, band of 10.
                        if (AreaVal < 1000) {
                                EL = -2;
                                BS = 4;
                        } else if (AreaVal < 10000) {
                                EL = -5;
                                BS = 10;
                        } else if (AreaVal < 100000) {
                                EL = -10;
                                BS = 20;
                        } else {
                                EL = -20;
                                BS = 40;
                        }
                        IJ.run(impT, "Find Edges", "");
                        // The selection is shrunk first, then turned into a band of BS pixels
                        // inward from there, so the band avoids the outermost outline.
                        IJ.run(impT, "Enlarge...", "enlarge=" + EL);
                        IJ.run(impT, "Make Band...", "band=" + BS);
                        IJ.run(impT, "Measure", "");
                        // Row 1 is the edge-band measurement, because row 0 holds the whole-object
                        // measurement from this same iteration. A mean edge strength below 35
                        // marks the object as out of focus.
                        if (rt.getValue("Mean", 1) < 35) {
                                rm.select(j);
                                rm.runCommand("Delete");
                        }
                }
        }

        /**
         * Deletes large ROIs that show more than one intensity peak. It works backwards through
         * the manager so deletions leave the lower indices unchanged.
         */
        void DoubleChecker() {
                int Maxes, AreaVal;
                Roi[] tRoi = rm.getRoisAsArray();
                for (int j = rm.getCount() - 1; j >= 0; j--) {
                        Roi curRoi = (Roi) tRoi[j].clone();
                        Original.setRoi(curRoi);
                        rt.reset();
						// Measurement settings are set here because the filter macro ran in
						// between and MeasureRois relies on the same list.
						IJ.run("Set Measurements...", "area mean standard modal min centroid center perimeter bounding fit shape feret's integrated median skewness kurtosis area_fraction stack redirect=None decimal=2");
                        ImagePlus impT = new Duplicator().run(Original);
						curRoi.setLocation(0, 0);
						impT.setRoi(curRoi);
                        ImageProcessor IPT = impT.getProcessor();
                        IJ.run(impT, "Measure", "");
                        AreaVal = (int) rt.getValue("Area", 0);
                        // After inverting, the area outside the ROI is filled with black
                        // background, so only the object contributes maxima.
                        IJ.run(impT, "Invert", "");
                        IJ.setBackgroundColor(0, 0, 0);
                        IPT.fillOutside(impT.getRoi());
                        IJ.run(impT, "Select None", "");
                        // The blur width follows the crop width, using integer division: a crop
                        // 250 pixels wide gives sigma 25.
                        IJ.run(impT, "Gaussian Blur...", "sigma=" + impT.getWidth() / 10);
                        IJ.run(impT, "Find Maxima...", "noise=0 output=Count exclude");
                        // Row 0 holds the area measurement from this pass, so the maxima count is
                        // in row 1.
                        Maxes = (int) rt.getValue("Count", 1);
                        // Areas are in pixels here, because calibration only happens later in
                        // MeasureRois.
                        if ((Maxes > 1) && (AreaVal > 50000)) {
                                rm.select(j);
                                rm.runCommand("Delete");
                        }
                        impT = null;
                }
        }

        /**
         * Saves the ROI set, then renames each ROI to its area from row j of rt and sorts the
         * manager by those names.
         */
        void SortRois() {
                // The zip keeps the ROIs as they stood before renaming.
                rm.runCommand("Save", "" + outFol + shortName + "_MeasuredRois.zip");
                for (int j = 0; j < rm.getCount(); j++) {
                        rm.select(j);
                        // Zero-padding to nine characters makes alphabetical order follow numeric
                        // order: 523.0 becomes 0000523.0 and 1200.5 becomes 0001200.5.
                        String ArSt = "" + rt.getValue("Area", j);
                        while (ArSt.length() < 9) {
                                ArSt = "0" + ArSt;
                        }
                        rm.runCommand("Rename", ArSt);
                }
                rm.runCommand("Sort");
        }

        /**
         * Opens the image at tFileName into Original and builds its object ROIs in a new
         * RoiManager, which it returns after saving them as _allRois.zip. The steps are:
         * normalise, threshold, fill holes, split touching objects by a filtered watershed, then
         * collect particles within the size limits. FileNum is not read.
         */
        RoiManager MaskObjects(int FileNum, String tFileName) {
                // Both branches end with a new, hidden manager, so no ROIs carry over from the
                // previous image.
                if (rm == null) {
                        rm = new RoiManager();
                        rm.setVisible(false);
                        rm = rm.getInstance();
                } else {
                        rm.close();
                        rm = new RoiManager();
                        rm.setVisible(false);
                        rm = rm.getInstance();
                }
                Original = IJ.openImage(tFileName);
                // Calibration is removed so that areas and the size limits below are in pixels.
                IJ.run(Original, "Set Scale...", "distance=0 known=0 pixel=1 unit=pixel");
                IJ.run(Original, "8-bit", "");
                String tName = Original.getTitle();
                // Drops a four-character extension such as .tif.
                shortName = tName.substring(0, tName.length() - 4);
                rt.reset();
                CenterName = shortName;
                Original.setTitle("Original");
                IJ.run("Set Measurements...", "area mean modal redirect=None decimal=2");
                IJ.run(Original, "Select All", "");
                IJ.run(Original, "Measure", "");
                // The mode of the whole image is taken as the background level.
                int Bck = (int) rt.getValue("Mode", 0);

                IJ.run("Set Measurements...", "area mean standard perimeter fit shape integrated area_fraction feret's redirect=None decimal=2");
                if (ImTypeIndex == 0) {
						IJ.run(Original, "Multiply...", "value=" + 66.0 / Bck); //scales the background level (mode) to 66
                }
	  			
	             IJ.run("Colors...", "foreground=yellow background=black selection=yellow");
                // Sets binary options to a black background, so the thresholded pixels become the
                // white foreground of the mask.
                IJ.run(Original, "Options...", "iterations=1 count=1 black pad edm=Overwrite");
                ImagePlus impA = Original.duplicate();
                if (ImTypeIndex == 0) {
                        // For phase contrast, the window 50–90 brackets the background that was
                        // scaled to 66. Fluorescence uses 0–10, the dark pixels. After Convert to
                        // Mask and Invert, the objects are the pixels outside the window.
                        IJ.setThreshold(impA, 50, 90);
                } else {
                        IJ.setThreshold(impA, 0, 10);
                }
                IJ.run(impA, "Convert to Mask", "");
                IJ.run(impA, "Invert", "");
                ImagePlus impB = FillHoles(impA);
                // Dilate, fill and erode close small gaps in the outlines so that their interiors
                // fill.
                IJ.run(impB, "Dilate", "");
                IJ.run(impB, "Fill Holes", "");
                IJ.run(impB, "Erode", "");
                // Particles of at least UpLimit pixels are added to the manager so the loop below
                // can fill them on impB.
                IJ.run(impB, "Analyze Particles...", "size=" + UpLimit + "-Infinity circularity=0.00-1.00 show=Nothing add in_situ");
                if (RW != null) {
                    RW.setVisible(false);
                }
                rm.setVisible(true);
                Roi[] tRoi = rm.getRoisAsArray();
                for (int ii = (tRoi.length - 1); ii >= 0; ii--) {
                        IJ.log("" + ii);
                        impB.setRoi(tRoi[ii]);
                        IJ.run(impB, "Fill", "slice");
                }
                // The oversized particles are only filled; they leave the manager before the final count.
                rm.reset();
                ImagePlus impC = impB.duplicate();
                // A strong blur followed by a high threshold keeps only the thick cores of the
                // objects.
                IJ.run(impC, "Gaussian Blur...", "sigma=25");
                IJ.setThreshold(impC, 150, 255);
                IJ.run(impC, "Convert to Mask", "");

                ImagePlus impD = impC.duplicate();
                IJ.run(impD, "Watershed", "");

                ImageCalculator ic = new ImageCalculator();
                // Subtracting the watershed result from its input leaves only the cut lines.
                ImagePlus impG = ic.run("subtract create", impC, impD);

                // Lines whose pixel count lies between ShedSet and UpLimit are drawn as a mask;
                // edge-touching lines are excluded.
                ParticleAnalyzer PA = new ParticleAnalyzer(ParticleAnalyzer.SHOW_MASKS + ParticleAnalyzer.EXCLUDE_EDGE_PARTICLES, 0, rt, ShedSet, UpLimit);
                PA.analyze(impG);
                ImagePlus impF = PA.getOutputImage();
                impF.hide();
                // Adding those lines back undoes those cuts, so only the remaining watershed cuts
                // separate the cores.
                ImagePlus impE = ic.run("add create", impD, impF);
                IJ.run(impE, "Erode", "");
                // The Voronoi lines between the separate cores become a dilated mask of dividing
                // lines.
                IJ.run(impE, "Voronoi", "");
                IJ.setThreshold(impE, 1, 255);
                IJ.run(impE, "Convert to Mask", "");
                IJ.run(impE, "Dilate", "");
                // Subtracting the dividing lines from the filled mask splits touching objects
                // along them.
                ImagePlus impH = ic.run("subtract create", impB, impE);
                rt.reset();
                if (RW != null) {
                    RW.setVisible(false);
                }
                // Final objects from LowLimit to UpLimit pixels that do not touch the image edge
                // go into the manager.
                PA = new ParticleAnalyzer(ParticleAnalyzer.ADD_TO_MANAGER + ParticleAnalyzer.EXCLUDE_EDGE_PARTICLES, 0, rt, LowLimit, UpLimit);
                PA.setRoiManager(rm);
     	           PA.analyze(impH);
                   rm.runCommand("Save", "" + outFol + shortName + "_allRois.zip");
                   rm.setVisible(false);
                 return rm;
        }

        /**
         * Fills holes in a binary image, including holes open to a border. It returns a new
         * ImagePlus built on the input's processor, and it restores the black background colour
         * before returning.
         */
        ImagePlus FillHoles(ImagePlus impFill) {
                int Hei = impFill.getHeight();
                int Wid = impFill.getWidth();
                // White background makes the strip added by each Canvas Size step foreground,
                // closing objects along that side.
                IJ.run("Colors...", "foreground=yellow background=white selection=yellow");
                ImageProcessor IP = impFill.getProcessor();
                ImagePlus retImp = new ImagePlus("Filled", IP);
                // pad by one pixel towards each corner in turn so holes touching the image border get filled too
                IJ.run(retImp, "Canvas Size...", "width=" + (Wid + 1) + " height=" + (Hei + 1) + " position=Top-Left");
                IJ.run(retImp, "Fill Holes", "");
                // Cropping with the same placement removes the strip again, so the size returns to
                // Wid by Hei.
                IJ.run(retImp, "Canvas Size...", "width=" + (Wid) + " height=" + (Hei) + " position=Top-Left");
                IJ.run(retImp, "Canvas Size...", "width=" + (Wid + 1) + " height=" + (Hei + 1) + " position=Top-Right");
                IJ.run(retImp, "Fill Holes", "");
                IJ.run(retImp, "Canvas Size...", "width=" + (Wid) + " height=" + (Hei) + " position=Top-Right");
                IJ.run(retImp, "Canvas Size...", "width=" + (Wid + 1) + " height=" + (Hei + 1) + " position=Bottom-Left");
                IJ.run(retImp, "Fill Holes", "");
                IJ.run(retImp, "Canvas Size...", "width=" + (Wid) + " height=" + (Hei) + " position=Bottom-Left");
                IJ.run(retImp, "Canvas Size...", "width=" + (Wid + 1) + " height=" + (Hei + 1) + " position=Bottom-Right");
                IJ.run(retImp, "Fill Holes", "");
                IJ.run(retImp, "Canvas Size...", "width=" + (Wid) + " height=" + (Hei) + " position=Bottom-Right");
                IJ.run("Colors...", "foreground=yellow background=black selection=yellow");
                return (retImp);
        }

        /**
         * Stitches the IM<row>_<col>.tif tiles of a folder into one or more mosaic TIFFs in
         * <folder>/mosaic. Each mosaic covers at most nCom by nCom tiles.
         */
        void ComFile(int FolNum) {
                IJ.run("Close All", "");
                int CS,RS;
                // After renaming, the tiles are read from the renamed subfolder.
                if (Ren) {
                        inFol = FolArray.get(FolNum) + "/renamed";
                        tFol = FolArray.get(FolNum);
                        outFol = tFol + "/mosaic";
                } else {
                        tFol = FolArray.get(FolNum);
                        inFol = tFol;
                        outFol = tFol + "/mosaic";
                }
                new File(tFol + "/mosaic").mkdir();
                File tempFol = new File(inFol);
                File[] LOF = tempFol.listFiles();
                // Number of full tile rows: 400 files with Col 20 give 20 rows.
                int rowN = (int) Math.floor(LOF.length / Col);
                IJ.run("Close All", "");
                int nCom;
                long MaxRam = IJ.maxMemory();
                // With 2,000,000,000 bytes available, this gives 40 tiles per side, which is then
                // capped at Col.
                nCom = (int) Math.floor((MaxRam / 50000000)); //tiles per mosaic side, limited by available memory
                if (nCom > Col) {
                        nCom = Col;
                }
                // Splitting into mosaics, a partial last column or row of mosaics takes the
                // remainder. With Col 20 and nCom 8, colR is 4 and nCIm is 3, so the third mosaic
                // across is 4 tiles wide.
                int colR = Col % nCom; //whole images calculation variables
                int rowR = rowN % nCom; //whole images calculation variables
                int nCIm, nRIm;
                if (colR == 0) {
                        nCIm = Col / nCom;
                } else {
                        nCIm = (Col - colR) / nCom + 1;
                }
                if (rowR == 0) {
                        nRIm = rowN / nCom;
                } else {
                        nRIm = (rowN - rowR) / nCom + 1;
                }
                for (int j = 1; j < (nRIm + 1); j++) {
                        for (int jj = 1; jj < (nCIm + 1); jj++) {
                                if ((jj == nCIm) && (colR != 0)) {
                                        CS = colR;
                                } else {
                                        CS = nCom;
                                }
                                if ((j == nRIm) && (rowR != 0)) {
                                        RS = rowR;
                                } else {
                                        RS = nCom;
                                }
                                // Tiles are placed every 900 pixels, and the last tile adds 1000,
                                // so CS 4 gives a width of 3700.
                                ImagePlus imp = IJ.createImage("Center", "8-bit black", 1000 + ((CS - 1) * 900), 1000 + ((RS - 1) * 900), 1);
                                ImageProcessor impP = imp.getProcessor();
                                for (int k = 1; k < (RS + 1); k++) {
                                        for (int kk = 1; kk < (CS + 1); kk++) {
								// Global tile indices come from the mosaic position: in mosaic j,
								// local row k is tile row k + (j − 1)·nCom.
								ImagePlus imp2 = IJ.openImage(inFol + "/IM" + (k + ((j - 1) * nCom)) + "_" + (kk + ((jj - 1) * nCom)) + ".tif");
								ImageProcessor impP2 = imp2.getProcessor();
                                                impP.insert(impP2, (kk - 1) * 900, (k - 1) * 900);
                                        }
                                }
                                if (!Ren) {
                                        CenterName = "Mosaic";
                                }
                                // Without renaming, the mosaics are named Mosaic<j>_<jj>.tif;
                                // otherwise the name starts with whatever RenFile last left in
                                // CenterName.
                                IJ.saveAs(imp, "Tiff", "" + outFol + "/" + CenterName + j + "_" + jj + ".tif");
                        }
                }
        }

        /**
         * Moves each tile whose name contains ")_p" followed by a number into <folder>/renamed as
         * IM<row>_<col>.tif, working out row and column from the zero-based tile number and Col.
         */
        void RenFile(int FolNum) {
                int renC;
                tFol = FolArray.get(FolNum);
                renFol = tFol + "/renamed";
                new File(tFol + "/renamed").mkdir();
                File tempFol = new File(tFol);
                File[] LOF = tempFol.listFiles();
                for (int ii = 0; ii < LOF.length; ii++) {
                        String tFileName = LOF[ii].toString();
                        if (tFileName.toLowerCase().endsWith(".tif") && tFileName.indexOf(")_p") >= 0) {
                                int posRen = tFileName.indexOf(")_p");
                                // The tile number is taken between ")_p" and the ".tif" suffix;
                                // other tif files are left where they are.
                                String tNewName = tFileName.substring(posRen + 3, tFileName.length() - 4);
                                CenterName = tFileName.substring(posRen + 3);
                                int rowN, colN;
                                // tiles are numbered in a serpentine order: odd rows run right to left
                                int FR = Integer.parseInt(tNewName) % Col;
                                if (((Integer.parseInt(tNewName) - FR) / Col) % 2 == 0) {
                                        rowN = ((Integer.parseInt(tNewName) - FR) / Col) + 1;
                                        colN = FR + 1;
                                } else {
                                        rowN = ((Integer.parseInt(tNewName) - FR) / Col) + 1;
                                        colN = Col - FR;
                                }
                                File newFile = new File(tFol + "/renamed/IM" + rowN + "_" + colN + ".tif");
                                boolean suc = LOF[ii].renameTo(newFile);
                                renC = 0;
                                // The rename is tried six more times; then RenError skips this folder.
                                while (suc == false) {
                                        newFile = new File(tFol + "/renamed/IM" + rowN + "_" + colN + ".tif");
                                        suc = LOF[ii].renameTo(newFile);
                                        renC++;
                                        if (renC > 5 && !suc) {
                                                suc = true;
                                                RenError = true;
                                        }
                                }
                        }
                }
        }

        /**
         * Sets FilterPath to a user-chosen file or to the default filter under the plugins folder.
         * BMT and BMF are set only in the default case.
         */
        void SelFilter() {
                if (Filter) {
                        OpenDialog od = new OpenDialog("Please select the correct filter file", "");
                        String directory = od.getDirectory();
                        String name = od.getFileName();
                        FilterPath = directory + name;
                } else {
						String directory = IJ.getDirectory("plugins"), name = "SolriVan/Base_Filterv2.txt";
                        FilterPath = directory + name;
						BMT = directory + "SolriVan/BMTrue.ijm";
						BMF = directory + "SolriVan/BMFalse.ijm";
                }
        }

        /**
         * Collects folders until Done or Cancel is pressed. Add opens a folder chooser, and a
         * cancelled chooser adds nothing. The same folder can be added more than once.
         */
        void SelFolders() {
                FolArray = new ArrayList<String>();
                String Fols = "";
                boolean TheEnd = false;
                while (TheEnd == false) {
                        GenericDialog gd = new GenericDialog("Folders to analyse");
                        gd.addMessage(Fols);
                        gd.enableYesNoCancel("Add", "Done");
                        gd.showDialog();
                        if (gd.wasCanceled()) {
                                IJ.log("User clicked 'Cancel'");
                                TheEnd = true;
                        } else if (gd.wasOKed()) {
                                DirectoryChooser DC = new DirectoryChooser("Select the folders you want to analyze");
                                String tDir = DC.getDirectory();
                                if (tDir != null) {
                                        FolArray.add(tDir);
                                        Fols += tDir + "\n";
                                }
                        } else {
                                IJ.log("User clicked 'Done'");
                                IJ.log("Now starting analysis");
                                TheEnd = true;
                        }
                }
        }

        /**
         * Shows the settings dialog and copies its values into the static fields.
         */
        void PelMenu() {
                ImType = new String[]{
                        "Phase contrast", "Fluorescence"};
                // These four defaults are reset on every call, while the checkboxes start from the
                // previous values.
                Col = 20;
                ShedSet = 200;
                LowLimit = 200;
                UpLimit =1000000;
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
                gd.addStringField("Pixel size in nanometers", "778",10);
                gd.addNumericField("Maximum Watershed length: ", ShedSet, 0, 12, "Micrometers");
                gd.addNumericField("Minimum object size: ", LowLimit, 0, 12, "Pixels");
                gd.addNumericField("Maximum object size: ", UpLimit, 0, 12, "Pixels");
				gd.addCheckbox("Store rejected data", Reject);
                gd.showDialog();
                // Each getNext call returns the next field of its kind in the order added, so
                // booleans and numbers must be read in the same order as their checkboxes and
                // number fields.
                Ren = gd.getNextBoolean();
                Com = gd.getNextBoolean();
                Ana = gd.getNextBoolean();
                Filter = gd.getNextBoolean();
                Check = gd.getNextBoolean();
                Excel = gd.getNextBoolean();
                Outlines = gd.getNextBoolean();
                FocusCheck = gd.getNextBoolean();
                Reject = gd.getNextBoolean();
                Col = (int) gd.getNextNumber();
                ShedSet = (int) gd.getNextNumber();
                LowLimit = (int) gd.getNextNumber();
                UpLimit = (int) gd.getNextNumber();
 				ImTypeIndex=gd.getNextChoiceIndex();
                NanPix = gd.getNextString();
                String pixVal;
                // Pads the value to at least three digits so that it reads as micrometers after
                // "0.".
                while (NanPix.length() < 3) {
                        NanPix = "0" + NanPix;
                }
				pixVal = "0." + NanPix;
                // With 200 micrometers and 778 nm pixels, ShedSet becomes 200/0.778 = 257 pixels
                // after truncation.
                ShedSet= (int)(ShedSet/Double.parseDouble(pixVal)); //from micrometers in the dialog input to pixels in the ShedSet
                // Cancellation is checked only after reading, so the fields hold dialog defaults
                // when skip is true.
                skip = gd.wasCanceled();
 				}
}
