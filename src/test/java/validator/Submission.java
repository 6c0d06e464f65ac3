/*
 * Test fixtures in which each array row is a relative path and its text. unpack writes the rows
 * into a folder, and zip packs them into an archive. assertOutcomes then checks the passing,
 * failing and broken results the same way, whether they came from a log or from a JSON report.
 */
package validator;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * A small submission: a passing, a failing and a broken test in Java_CWP_basic, and the other
 * topic folders empty.
 */
class Submission {
	/**
	 * Rows ending in "/" stand for empty folders. MessageDisplayTest fails because 2 + 1 gives 3.
	 * CodeCorrection1Test does not compile because it assigns a String to an int.
	 */
	static final String[][] FILES = {
			{ "Java_CWP_basic/p1/HelloWorld.java",
					"package p1; public class HelloWorld { static String greet() { return \"Hello\"; } }" },
			{ "Java_CWP_basic/p1/HelloWorldTest.java", "package p1; import org.junit.*; public class HelloWorldTest {"
					+ " @Test public void greets() { Assert.assertEquals(\"Hello\", HelloWorld.greet()); } }" },
			{ "Java_CWP_basic/p2/MessageDisplayTest.java", "package p2; import org.junit.*; public class MessageDisplayTest {"
					+ " @Test public void adds() { Assert.assertEquals(\"sum\", 4, 2 + 1); } }" },
			{ "Java_CWP_basic/p3/CodeCorrection1Test.java", "package p3; public class CodeCorrection1Test { int x = \"a\"; }" },
			{ "Java_CWP_algorithm/", "" }, { "Java_CWP_dataStructure/", "" }, { "Java_CWP_OOP/", "" } };

	/** One line using an unknown name 400 times: javac reports far more than a pipe holds. */
	static final String[][] MANY_ERRORS = { { "Java_CWP_basic/p3/CodeCorrection1Test.java",
			"package p3; public class CodeCorrection1Test { int x = "
					+ new String(new char[400]).replace("\0", "y + ") + "0; }" } };

	static void unpack(File dir, String[][] files) throws IOException {
		for (String[] file : files) {
			// A trailing slash marks a folder, created with its parents. For files, Commons IO's
			// writeStringToFile creates any missing parent folders.
			if (file[0].endsWith("/")) {
				new File(dir, file[0]).mkdirs();
			} else {
				FileUtils.writeStringToFile(new File(dir, file[0]), file[1], "UTF-8");
			}
		}
	}

	static void zip(File zip, String[][] files) throws IOException {
		// Entries are written in array order, and a folder row becomes an empty entry whose name
		// ends in "/".
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		for (String[] file : files) {
			out.putNextEntry(new ZipEntry(file[0]));
			out.write(file[1].getBytes("UTF-8"));
			out.closeEntry();
		}
		out.close();
	}

	/** The three outcomes, whether reported in JSON or logged. */
	static void assertOutcomes(String passing, String failing, String broken) {
		// Each message argument is the checked text itself, so a failed assertion shows what was
		// actually reported.
		assertTrue(passing, passing.contains("OK (1 test)"));
		assertTrue(failing, failing.contains("sum expected:<4> but was:<3>"));
		assertTrue(broken, broken.contains("COMPILING ERROR!!") && broken.contains("incompatible types"));
	}
}
