package validator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Stand-alone runner that tests every listed class once and logs to stdout instead of building
 * JSON. The jars are resolved against junitDir.
 */
public class Executor {
	/** Tests the unpacked submission in args[0] once, with the jars in args[1]. */
	public static void main(String[] args) {
		new Executor(args[0], args[1]).execute();
	}

	String appDir;
	String junitDir;
	String junitjar = "junit-4.3.jar";
	String hamjar = "hamcrest-core-1.3.jar";

	HashMap<String, HashMap<String, String>> testData;

	private Process daemon;
	/**
	 * Every log line starts with this timestamp, whose trailing space separates it from the
	 * message.
	 */
	private final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ");

	public Executor(String app, String junit) {
		// Backslashes become the platform separator, so work\app becomes work/app on Unix-like
		// systems.
		this.appDir = app.replace("\\", File.separator);
		this.junitDir = junit.replace("\\", File.separator);

		this.junitjar = joinDirFile(new File(this.junitDir).getAbsolutePath(), this.junitjar);
		this.hamjar = joinDirFile(new File(this.junitDir).getAbsolutePath(), this.hamjar);
		// Initialize the test data
		this.initHash();
	}

	private void initHash() {
		this.testData = new HashMap<String, HashMap<String, String>>();

		// CWP - Basic
		HashMap<String, String> testFile = new HashMap<String, String>();
		testFile.put("p1", "HelloWorldTest");
		testFile.put("p2", "MessageDisplayTest");
		testFile.put("p3", "CodeCorrection1Test");
		testFile.put("p4", "CodeCorrection2Test");
		testFile.put("p5", "IfAndSwitchTest");
		testFile.put("p6", "EscapeUsageTest");
		testFile.put("p7", "ReturnAndBreakTest");
		testFile.put("p8", "OctalNumberTest");
		testFile.put("p9", "HexadecimalTest");
		testFile.put("p10", "MaxItemTest");
		testFile.put("p11", "MinItemTest");
		this.testData.put("Java_CWP_basic", testFile);

		// CWP - Algorithm
		testFile = new HashMap<String, String>();
		testFile.put("p1", "BinarySearchTest");
		testFile.put("p2", "BinSortTest");
		testFile.put("p3", "BubbleSortTest");
		testFile.put("p4", "BubbleSort1Test");
		testFile.put("p5", "DivideTest");
		testFile.put("p6", "GCDTest");
		testFile.put("p7", "LCMTest");
		testFile.put("p8", "MaxItemTest");
		testFile.put("p9", "MinItemTest");
		testFile.put("p10", "HeapSortTest");
		testFile.put("p11", "InsertionSortTest");
		testFile.put("p12", "QueTest");
		testFile.put("p13", "QuickSort1Test");
		testFile.put("p14", "QuickSort2Test");
		testFile.put("p15", "StackTest");
		testFile.put("p16", "QuickSort3Test");
		this.testData.put("Java_CWP_algorithm", testFile);

		// CWP - Data Structure
		testFile = new HashMap<String, String>();
		testFile.put("p1", "ArrayListImpTest");
		testFile.put("p2", "LinkedListDemoTest");
		testFile.put("p3", "ShellsortTest");
		testFile.put("p4", "HashMapDemoTest");
		testFile.put("p5", "TreeSetDemoTest");
		this.testData.put("Java_CWP_dataStructure", testFile);

		// CWP - OOP
		testFile = new HashMap<String, String>();
		testFile.put("p1", "AnimalTest");
		testFile.put("p2", "Animal1Test");
		testFile.put("p3", "AnimalInterfaceUsageTest");
		testFile.put("p4", "AuthorTest");
		testFile.put("p5", "BookTest");
		testFile.put("p6", "Book1Test");
		testFile.put("p7", "BookDataTest");
		testFile.put("p8", "CarTest");
		testFile.put("p9", "CircleTest");
		testFile.put("p10", "GamePlayerTest");
		testFile.put("p11", "MethodOverloadingTest");
		testFile.put("p12", "PhysicsTeacherTest");
		testFile.put("p13", "StudentTest");
		this.testData.put("Java_CWP_OOP", testFile);
	}

	public void execute() {
		// i numbers the topics and j the tests within a topic, giving headings such as "2.3.". The
		// order follows HashMap iteration, not initHash.
		int i = 0;
		for (Map.Entry<String, HashMap<String, String>> topicEntry : this.testData.entrySet()) {
			String topic = topicEntry.getKey();

			HashMap<String, String> testFile = topicEntry.getValue();
			i++;
			log("===========================================================");
			log(i + ". Preparing to test topic: " + topic);
			log("===========================================================\n");

			int j = 0;
			for (Map.Entry<String, String> testEntry : testFile.entrySet()) {
				String packname = testEntry.getKey();
				String testcode = testEntry.getValue();
				j++;
				log("---------------" + i + "." + j + ". Start testing : " + topic + "/" + packname + "/" + testcode
						+ "---------------");
				// A test is run only when compile reports no errors.
				if (this.compile(topic, packname, testcode)) {
					this.test(topic, packname, testcode);
				}
				log("---------------" + i + "." + j + ". End testing : " + topic + "/" + packname + "/" + testcode
						+ "---------------\n");
			}
			log("\n\n");
		}
	}

	/**
	 * The output is filtered by getExecResult and logged, not returned.
	 */
	public void test(String topic, String packname, String testcode) {
		String cmd = "java -cp " + junitjar + Utils.cpSeparator() + hamjar + Utils.cpSeparator()
				+ ". org.junit.runner.JUnitCore " + packname + "." + testcode;
		String execpath = joinDirFile(this.appDir, topic);
		BufferedReader[] resCmd = this.execCommand(cmd, execpath);
		log(this.getExecResult(resCmd));
	}

	/**
	 * Returns true when the trimmed compiler output has at most three characters, possibly after
	 * one retry that strips a leading byte order mark from the file. Otherwise it logs the output
	 * and returns false.
	 */
	public boolean compile(String topic, String packname, String testcode) {
		String cmd = "javac -cp " + junitjar + Utils.cpSeparator() + ". -Xlint:deprecation" + " -encoding ISO-8859-1 "
				+ packname + "/" + testcode + ".java";
		String execpath = joinDirFile(this.appDir, topic);
		BufferedReader[] resCmd = this.execCommand(cmd, execpath);
		String res = this.getExecResult(resCmd);
		if (res.trim().length() > 3) {
			if (res.contains("illegal character")) {
				this.reEncodeFile(joinDirFile(execpath, packname + "/" + testcode + ".java"));
				resCmd = this.execCommand(cmd, execpath);
				res = this.getExecResult(resCmd);
				if (res.trim().length() > 3) {
					log("COMPILING ERROR!!");
					log(res);
					return false;
				} else {
					return true;
				}
			} else {
				log("COMPILING ERROR!!");
				log(res);
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Reads the process output, stderr merged into stdout, to the end. A process that could not be
	 * started gives a message, so compile never takes it for success. Drops blank and
	 * one-character lines, plus any line whose trimmed text starts with "at", "Time" or "...".
	 * This removes stack frames such as "at p1.HelloWorldTest.test(...)" and the JUnit timing
	 * line.
	 */
	private String getExecResult(BufferedReader[] resCmd) {
		String res = "";
		if (resCmd == null) {
			return "The command could not be started.\n";
		}
		for (int i = 0; i < resCmd.length; i++) {
			BufferedReader buff = resCmd[i];
			String line;
			try {
				while ((line = buff.readLine()) != null) {
					if (line.trim().length() > 1 && !line.trim().startsWith("at") && !line.trim().startsWith("Time")
							&& !line.trim().startsWith("..."))
						res += line + "\n";
				}
			} catch (IOException e) {
				this.log(e.toString());
			}
		}
		return res;
	}

	/**
	 * Adds a separator only when dir lacks a trailing slash or backslash. "app" with "x" gives
	 * "app/x" on Unix-like systems, and "app/" with "x" gives "app/x".
	 */
	private String joinDirFile(String dir, String fname) {
		if (dir.endsWith("/") || dir.endsWith("\\")) {
			return dir + fname;
		} else {
			return dir + File.separator + fname;
		}
	}

	/**
	 * Returns null when the process cannot be started. daemon keeps only the most recently started
	 * process. Its stderr is merged into stdout, so neither pipe can fill up while the other is
	 * read.
	 */
	private BufferedReader[] execCommand(String cmd, String inputDir) {
		BufferedReader[] cmdOutput = null;
		try {
			this.daemon = new ProcessBuilder(cmd.split(" ")).directory(new File(inputDir)).redirectErrorStream(true)
					.start();
			cmdOutput = new BufferedReader[2];
			cmdOutput[0] = new BufferedReader(new InputStreamReader(this.daemon.getInputStream()));
			cmdOutput[1] = new BufferedReader(new InputStreamReader(this.daemon.getErrorStream()));
		} catch (Exception e) {
			this.log(e.toString());
		}
		return cmdOutput;
	}

	private void log(String message) {
		System.out.println(this.df.format(new Date()) + message);
	}

	/**
	 * Reading the file as UTF-8 turns a leading byte order mark into one character, and
	 * substring(1) removes it. A file that starts with anything else is left as it is. Errors are
	 * ignored.
	 */
	private void reEncodeFile(String filename) {
		File file = new File(filename);
		try {
			String content = FileUtils.readFileToString(file, "UTF-8");
			// remove the first character only when it is a byte order mark
			if (content.startsWith("\uFEFF")) {
				String utf8content = content.substring(1, content.length());
				FileUtils.writeStringToFile(file, utf8content, "UTF-8");
			}
		} catch (Exception ex) {
		}
	}

}
