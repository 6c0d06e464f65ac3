/*
 * Drives Executor through main, reading what it prints, and through compile directly. It checks
 * the logged outcome of each of the three tests in the sample submission. It also checks that
 * compile returns false for very long javac error output and for a topic folder that does not
 * exist.
 */
package validator;

import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExecutorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainLogsEachOutcome() throws Exception {
		File appDir = tmp.newFolder("app");
		Submission.unpack(appDir, Submission.FILES);
		PrintStream stdout = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Swapping System.out lets the test read Executor's log, and the finally block puts it
		// back so later tests print normally.
		System.setOut(new PrintStream(log, true));
		try {
			Executor.main(new String[] { appDir.getPath(), "target/junit" });
		} finally {
			System.setOut(stdout);
		}
		String out = log.toString();
		Submission.assertOutcomes(section(out, "p1/HelloWorldTest"), section(out, "p2/MessageDisplayTest"),
				section(out, "p3/CodeCorrection1Test"));
	}

	@Test(timeout = 60000)
	public void compileFailsOnLongCompilerOutputAndOnMissingTopic() throws Exception {
		File appDir = tmp.newFolder("app");
		Submission.unpack(appDir, Submission.MANY_ERRORS);
		Executor executor = new Executor(appDir.getPath(), "target/junit");
		PrintStream stdout = System.out;
		// The printed output is thrown away here because only the boolean results are checked.
		System.setOut(new PrintStream(new ByteArrayOutputStream(), true));
		try {
			assertFalse(executor.compile("Java_CWP_basic", "p3", "CodeCorrection1Test"));
			assertFalse(executor.compile("Java_CWP_OOP", "p1", "AnimalTest"));
		} finally {
			System.setOut(stdout);
		}
	}

	/** What is logged between the numbered start and end headings of one test. */
	private static String section(String out, String test) {
		// The end heading's index is exclusive, so the section runs from the start heading up to
		// the end heading. If either heading is missing, indexOf gives -1 and substring throws.
		return out.substring(out.indexOf("Start testing : Java_CWP_basic/" + test),
				out.indexOf("End testing : Java_CWP_basic/" + test));
	}
}
