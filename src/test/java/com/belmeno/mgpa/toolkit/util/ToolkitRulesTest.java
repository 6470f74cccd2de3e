package com.belmeno.mgpa.toolkit.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The toolkit rules the pre-download jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ToolkitRulesTest {

    /** The service exits the process on destroy unless this answers true. */
    @Test
    public void appRunsInItsMainProcess() {
        AppUtil.init(RuntimeEnvironment.getApplication());
        assertTrue(AppUtil.isMainProcess());
    }

    /** The download check compares this digest; the space check adds the folder's total. */
    @Test
    public void md5AndFolderSize() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "d/sub");
        assertTrue(FileUtil.createOrExistsDir(dir));
        write(new File(dir, "a"), "abc");
        write(new File(dir.getParentFile(), "b"), "hello");
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FileUtil.calcMD5(new File(dir, "a")));
        assertNull(FileUtil.calcMD5(new File(dir, "missing")));
        assertEquals(8, FileUtil.getFileSize(dir.getParentFile()));
    }

    private static void write(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
