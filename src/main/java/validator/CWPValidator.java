/*
 * Polls appDir every two seconds for zip archives on a worker thread. Each archive is unpacked
 * into appDir, and every test class listed in testData is compiled with javac inside its topic
 * folder. Classes that compile with no output are then run through JUnitCore. The per-test
 * outcomes are collected into one JSON object and written as name.json beside the archive, after
 * which the archive and all topic folders are deleted. testData is filled once by the constructor
 * and only read afterwards, so every archive is checked against the same list.
 */
package validator;

import java.io.BufferedReader;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CWPValidator implements Runnable {

	/**
	 * Root directory polled for archives; the topic folders are unpacked under it and each
	 * name.json result is written into it.
	 */
	String appDir;
	String junitDir;
	String junitjar = "junit-4.3.jar";
	String hamjar = "hamcrest-core-1.3.jar";
	/**
	 * Maps a topic folder name to a map from package directory name to test class name.
	 */
	HashMap<String, HashMap<String, String>> testData;

	public CWPValidator(String app, String junit) {
		this.appDir = app;
		this.junitDir = junit;

		// Both jars are resolved against junitDir, made absolute because javac and java run inside
		// the topic folders.
		this.junitjar = Utils.joinDirFile(new File(this.junitDir).getAbsolutePath(), this.junitjar);
		this.hamjar = Utils.joinDirFile(new File(this.junitDir).getAbsolutePath(), this.hamjar);

		this.initHash();
	}

	public void run() {
		Utils.log("CWP Validator Thread started (Update 2020/11/25 10.40 JST). Running in " + Utils.optSystem);
		// Loops until interrupted: an interrupt during validateCWP only sets the flag, and the
		// following sleep then throws at once, ending the loop; every other exception is logged
		// and polling goes on.
		while (true) {
			try {
				this.validateCWP();
				Thread.sleep(2 * Utils.MS_PER_SEC);
			} catch (InterruptedException e) {
				Utils.log("CWP Thread Exiting");
				break;
			} catch (Exception e) {
				Utils.log(e.toString());
			}
		}
	}

	private void validateCWP() {
		String zips[] = Utils.getZipFiles(appDir);
		if (zips.length > 0) {
			for (String zipfile : zips) {
				// Zip file found
				Utils.unzipFile(Utils.joinDirFile(appDir, zipfile), appDir);
				String name = Utils.removeExtension(zipfile);
				System.out.println(name);
				// For "sub.zip" the name is "sub", so the result lands in appDir/sub.json.
				JSONObject result = this.execute(name);
				// Write result to file
				Utils.writeToFile(result.toString(), Utils.joinDirFile(appDir, name + ".json"));
				// Delete zip file
				Utils.deleteFile(Utils.joinDirFile(appDir, zipfile));
				// Delete folder
				for (final Map.Entry<String, HashMap<String, String>> topicEntry : this.testData.entrySet()) {
					final String topic = topicEntry.getKey();
					Utils.deleteFolder(Utils.joinDirFile(appDir, topic));
				}
			}
		}
	}

	/**
	 * HashMap iteration follows neither insertion nor key order, so tests run and appear in the
	 * JSON in no fixed p1, p2 order. For topic Java_CWP_basic and key p1, p1/HelloWorldTest.java
	 * is compiled inside appDir/Java_CWP_basic and run as p1.HelloWorldTest.
	 */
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

	/**
	 * Builds {"name", "time", "data": [{"topic", "test": [{"testcode", "result"}]}]}; every topic
	 * in testData is listed even when its folder is absent, and then its compiler message becomes
	 * the result.
	 */
	public JSONObject execute(String name) {
		JSONObject jmain = new JSONObject();
		jmain.put("name", name);
		jmain.put("time", Utils.now());
		JSONArray jtopics = new JSONArray();
		for (Map.Entry<String, HashMap<String, String>> topicEntry : this.testData.entrySet()) {
			String topic = topicEntry.getKey();
			HashMap<String, String> testFile = topicEntry.getValue();
			Utils.log("Topic: " + topic);
			JSONObject jtopictest = new JSONObject();
			jtopictest.put("topic", topic);
			JSONArray jtests = new JSONArray();
			for (Map.Entry<String, String> testEntry : testFile.entrySet()) {
				String packname = testEntry.getKey();
				String testcode = testEntry.getValue();
				JSONObject jresult = new JSONObject();
				jresult.put("testcode", testcode);
				String comp = this.compile(topic, packname, testcode);
				// compile returns either "" or output whose trimmed length exceeds three, so this
				// holds only for the empty string, that is, a compile with no output.
				if (comp.length() <= 2) {
					jresult.put("result", this.test(topic, packname, testcode));
				} else {
					jresult.put("result", "COMPILING ERROR!! " + comp);
				}
				jtests.put(jresult);
			}
			jtopictest.put("test", jtests);
			jtopics.put(jtopictest);
		}
		jmain.put("data", jtopics);
		return jmain;
	}

	/**
	 * On a Unix-like system the command is "java -cp
	 * <junitDir>/junit-4.3.jar:<junitDir>/hamcrest-core-1.3.jar:. org.junit.runner.JUnitCore
	 * p1.HelloWorldTest", run in appDir/topic so that "." finds the compiled classes; returns the
	 * filtered JUnit output.
	 */
	private String test(String topic, String packname, String testcode) {
		String cmd = "java -cp " + junitjar + Utils.cpSeparator() + hamjar + Utils.cpSeparator()
				+ ". org.junit.runner.JUnitCore " + packname + "." + testcode;
		String execpath = Utils.joinDirFile(appDir, topic);
		BufferedReader[] resCmd = Utils.execCommand(cmd, execpath);
		return Utils.getExecResult(resCmd);
	}

	/**
	 * Returns "" when the trimmed compiler output has at most three characters, otherwise that
	 * output; any longer output, warnings included, counts as a failure.
	 */
	public String compile(String topic, String packname, String testcode) {
		String cmd = "javac -cp " + junitjar + Utils.cpSeparator() + ". -Xlint:deprecation" + " -encoding ISO-8859-1 "
				+ packname + "/" + testcode + ".java";
		String execpath = Utils.joinDirFile(appDir, topic);
		Utils.log("Compiling " + packname + "/" + testcode + ".java at " + execpath);
		BufferedReader[] resCmd = Utils.execCommand(cmd, execpath);
		String res = Utils.getExecResult(resCmd);
		if (res.trim().length() > 3) {
			// On "illegal character" the source loses a leading byte order mark, if it has one,
			// and is compiled once more; the second result is final.
			if (res.contains("illegal character")) {
				Utils.reEncodeFile(Utils.joinDirFile(execpath, packname + "/" + testcode + ".java"));
				resCmd = Utils.execCommand(cmd, execpath);
				res = Utils.getExecResult(resCmd);
				if (res.trim().length() > 3) {
					return res;
				} else {
					return "";
				}
			} else {
				return res;
			}
		} else {
			return "";
		}
	}
}
