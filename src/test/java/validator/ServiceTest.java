/*
 * Runs the whole service and CWPValidator against temporary folders. A zip dropped into the app
 * folder must be replaced by a JSON report that holds the three expected outcomes.
 * CWPValidator.compile must return javac's text rather than a boolean. Utils.unzipFile must not
 * write an entry whose path climbs out of the target folder.
 */
package validator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServiceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void serviceReportsDroppedZipCleansUpAndStops() throws Exception {
		final File appDir = tmp.newFolder("app");
		Submission.zip(new File(appDir, "sub1.zip"), Submission.FILES);
		PrintStream stdout = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		// JplasValidator.main runs on its own thread, so this thread can poll the folder and later
		// call stop.
		Thread service = new Thread(new Runnable() {
			public void run() {
				JplasValidator.main(new String[] { "--appDir=" + appDir, "--junitDir=target/junit" });
			}
		});
		try {
			service.start();
			long deadline = System.currentTimeMillis() + 120000;
			// Polls every 200 ms for up to two minutes, until the folder holds only sub1.json: the
			// zip is gone and the report is written.
			while (!Arrays.equals(new String[] { "sub1.json" }, appDir.list()) && System.currentTimeMillis() < deadline) {
				Thread.sleep(200);
			}
		} finally {
			// Stop sits in finally so the service is asked to end even when polling times out. The
			// join waits at most 10 s, so a hung service fails the isAlive check instead of
			// blocking the test.
			JplasValidator.stop(new String[] {});
			service.join(10000);
			System.setOut(stdout);
		}
		assertArrayEquals(new String[] { "sub1.json" }, appDir.list());
		assertFalse(service.isAlive());
		assertTrue(log.toString().contains("CWP Thread Exiting"));

		JSONObject report = new JSONObject(FileUtils.readFileToString(new File(appDir, "sub1.json"), "UTF-8"));
		assertEquals("sub1", report.getString("name"));
		Map<String, String> results = new HashMap<String, String>();
		// Flattens the report: each topic's test array maps testcode to result text, so the same
		// helper can check JSON results and logged sections.
		for (Object topic : report.getJSONArray("data")) {
			for (Object test : ((JSONObject) topic).getJSONArray("test")) {
				results.put(((JSONObject) test).getString("testcode"), ((JSONObject) test).getString("result"));
			}
		}
		Submission.assertOutcomes(results.get("HelloWorldTest"), results.get("MessageDisplayTest"),
				results.get("CodeCorrection1Test"));
	}

	@Test
	public void compileRetriesAfterDroppingByteOrderMark() throws Exception {
		File appDir = tmp.newFolder("app");
		FileUtils.writeStringToFile(new File(appDir, "Java_CWP_basic/p1/HelloWorldTest.java"),
				"\uFEFFpackage p1; public class HelloWorldTest { }", "UTF-8");
		CWPValidator validator = new CWPValidator(appDir.getPath(), "target/junit");
		assertEquals("", validator.compile("Java_CWP_basic", "p1", "HelloWorldTest"));
	}

	@Test(timeout = 60000)
	public void compileReportsLongCompilerOutputAndMissingTopic() throws Exception {
		File appDir = tmp.newFolder("app");
		Submission.unpack(appDir, Submission.MANY_ERRORS);
		CWPValidator validator = new CWPValidator(appDir.getPath(), "target/junit");
		assertTrue(validator.compile("Java_CWP_basic", "p3", "CodeCorrection1Test").contains("cannot find symbol"));
		// This app folder has no Java_CWP_OOP topic, and compile reports that with this fixed
		// message.
		assertEquals("The command could not be started.\n", validator.compile("Java_CWP_OOP", "p1", "AnimalTest"));
	}

	@Test
	public void unzipStopsAtEntryOutsideTarget() throws Exception {
		File zip = tmp.newFile("evil.zip");
		// The entry name resolves to the parent of dest. unzipFile must return an empty string and
		// write nothing, either there or inside dest.
		Submission.zip(zip, new String[][] { { "../outside.txt", "x" } });
		File dest = tmp.newFolder("dest");
		assertEquals("", Utils.unzipFile(zip.getPath(), dest.getPath()));
		assertFalse(new File(tmp.getRoot(), "outside.txt").exists());
		assertEquals(0, dest.list().length);
	}
}
