import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

/**
 * Runs each plug-in as a macro does, by the menu command that plugins.config registers from the
 * jar in ImageJ's plugins folder (plugins.dir is set by the build).
 */
public class PlugInsIT {

    /** Runs a command on imp and returns the image that is current afterwards. */
    static ImagePlus run(ImagePlus imp, String command, String options) {
        WindowManager.setTempCurrentImage(imp);
        IJ.run(command, options);
        return WindowManager.getCurrentImage();
    }

    /** An 8-bit stack, one string a slice, rows split by '/': '#' is 255, '.' is 0. */
    static ImagePlus binary(String... slices) {
        String[] rows = slices[0].split("/");
        ImageStack stack = new ImageStack(rows[0].length(), rows.length);
        for (String slice : slices) {
            ByteProcessor bp = new ByteProcessor(stack.getWidth(), stack.getHeight());
            rows = slice.split("/");
            for (int y = 0; y < rows.length; y++)
                for (int x = 0; x < rows[y].length(); x++)
                    bp.set(x, y, rows[y].charAt(x) == '#' ? 255 : 0);
            stack.addSlice(bp);
        }
        return new ImagePlus("in", stack);
    }

    static int[] slice(ImagePlus imp, int n) {
        ImageProcessor ip = imp.getStack().getProcessor(n);
        int[] values = new int[ip.getPixelCount()];
        for (int i = 0; i < values.length; i++) values[i] = ip.get(i);
        return values;
    }

    @Test
    public void labelsEdgeNeighboursAsOneObjectAndCornerNeighboursAsTwo() {
        ImagePlus out = run(binary("#...#/...../.....", ".#.../...#./....."), "Label3D18C", "");
        assertEquals("Label 3D", out.getTitle());
        assertEquals(16, out.getBitDepth());
        assertArrayEquals(new int[] {1, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, slice(out, 1));
        assertArrayEquals(new int[] {0, 1, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0}, slice(out, 2));
    }

    @Test
    public void joinsLabelsMetBeforeTheirMerge() {
        ImagePlus out = run(binary("##...#/...#.#/###.##/###.#.", "....../....../....../......"),
                "Label3D18C", "");
        assertArrayEquals(new int[] {1, 1, 0, 0, 0, 2, 0, 0, 0, 2, 0, 2, 2, 2, 2, 0, 2, 2, 2, 2, 2, 0, 2, 0},
                slice(out, 1));
    }

    @Test
    public void keepsLabelsAbove32767() {
        // 2 x 128 x 128 lone voxels, each its own object
        ImageStack stack = new ImageStack(256, 256);
        for (int z = 0; z < 4; z++) {
            ByteProcessor bp = new ByteProcessor(256, 256);
            for (int y = 0; y < 256 && z % 2 == 0; y += 2)
                for (int x = 0; x < 256; x += 2) bp.set(x, y, 255);
            stack.addSlice(bp);
        }
        ImagePlus out = run(new ImagePlus("in", stack), "Label3D18C", "");
        int objects = 0, max = 0;
        for (int z = 1; z <= 4; z++)
            for (int v : slice(out, z)) {
                if (v > 0) objects++;
                max = Math.max(max, v);
            }
        assertEquals(32768, objects);
        assertEquals(32768, max);
    }

    @Test
    public void refusesAStackThatIsNotBinary() {
        ImagePlus in = binary("#./..", "../.#");
        in.getStack().getProcessor(1).set(1, 1, 128);
        IJ.redirectErrorMessages();
        assertSame(in, run(in, "Label3D18C", ""));
        assertEquals("8-bit binary image (0 and 255) required.", IJ.getErrorMessage());
    }

    @Test
    public void removesObjectsOutsideTheVolumeRangeAndRenumbers() {
        // label 1: 1 voxel, 2: 3, 3: 5, 4: 2
        short[] s1 = {1, 2, 2, 3, 3, 3, 0, 0};
        short[] s2 = {2, 0, 4, 4, 3, 3, 0, 0};
        ImageStack stack = new ImageStack(4, 2);
        stack.addSlice(new ShortProcessor(4, 2, s1, null));
        stack.addSlice(new ShortProcessor(4, 2, s2, null));
        ImagePlus imp = new ImagePlus("labels", stack);
        // a selection does not narrow the voxel counts
        imp.setRoi(0, 0, 1, 1);
        PrintStream console = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            run(imp, "VolumeFilter", "minimum=2 maximum=4 show");
        } finally {
            System.setOut(console);
        }
        assertArrayEquals(new int[] {0, 1, 1, 0, 0, 0, 0, 0}, slice(imp, 1));
        assertArrayEquals(new int[] {1, 0, 2, 2, 0, 0, 0, 0}, slice(imp, 2));
        assertTrue(log.toString(), log.toString().contains("Number of cells: 2"));
    }

    @Test
    public void writesChamferDistancesIntoTheStack() {
        // a 7 x 7 x 7 foreground block with one background voxel at its centre
        ImageStack stack = new ImageStack(7, 7);
        for (int z = 0; z < 7; z++) {
            ByteProcessor bp = new ByteProcessor(7, 7);
            bp.setColor(255);
            bp.fill();
            stack.addSlice(bp);
        }
        stack.getProcessor(4).set(3, 3, 0);
        ImagePlus imp = new ImagePlus("block", stack);
        run(imp, "Recursive Weighted Distance 3D", "");
        int[] face = new int[7], edge = new int[7], corner = new int[7];
        for (int i = 0; i < 7; i++) {
            face[i] = stack.getProcessor(4).get(i, 3);
            edge[i] = stack.getProcessor(4).get(i, i);
            corner[i] = stack.getProcessor(i + 1).get(i, i);
        }
        // 3 on the block's faces, 6 one voxel in, and 3, 4, 5 beside the centre
        assertArrayEquals(new int[] {3, 6, 3, 0, 3, 6, 3}, face);
        assertArrayEquals(new int[] {3, 6, 4, 0, 4, 6, 3}, edge);
        assertArrayEquals(new int[] {3, 6, 5, 0, 5, 6, 3}, corner);
    }

    /** Counts the pixels above the threshold that the outlier filter sets on a fresh test image. */
    static int outliers(String options) {
        // 10 x 99, 10 x 101, one each of 87, 89, 111 and 113. The fit over the whole histogram has
        // the least error: mean 100, standard deviation 5.
        ByteProcessor bp = new ByteProcessor(6, 4);
        for (int i = 0; i < 20; i++) bp.set(i, i < 10 ? 99 : 101);
        bp.set(20, 87);
        bp.set(21, 89);
        bp.set(22, 111);
        bp.set(23, 113);
        ImagePlus imp = run(new ImagePlus("grey", bp), "Outlier thresholding", options);
        int above = 0;
        for (int v : slice(imp, 1)) if (v == 255) above++;
        return above;
    }

    @Test
    public void thresholdsAtMeanPlusOrMinusDeviationsAndNotBelowTheMinimum() {
        // 100 + 2.5 * 5 = 112.5: only 113 lies above
        assertEquals(1, outliers("standard=2.5 minimum=0"));
        // 100 - 2.5 * 5 = 87.5: all but 87
        assertEquals(23, outliers("lower standard=2.5 minimum=0"));
        // the minimum 95 wins over 87: 87 and 89 drop out
        assertEquals(22, outliers("lower standard=2.5 minimum=95"));
    }
}
