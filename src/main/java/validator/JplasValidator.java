/*
 * Starts the validator from the command line. It reads --appDir= and --junitDir= options, both
 * defaulting to the working directory, builds one CWPValidator and runs it on a worker thread
 * while main waits on that thread object. A shutdown hook calls stop, which interrupts the worker,
 * wakes main and waits up to ten seconds for the worker to finish. cwp must be set before start is
 * called.
 */
package validator;

import java.nio.file.Paths;

public class JplasValidator {

	private static Thread thread;
	private static CWPValidator cwp;

	public static void main(String[] args) {
		String appDir = Paths.get(".").toAbsolutePath().normalize().toString();
		String junitDir = Paths.get(".").toAbsolutePath().normalize().toString();
		for (int i = 0; i < args.length; i++) {
			// "--appDir=/srv/in" splits into ["--appDir", "/srv/in"]; a value containing "=" keeps
			// only the text before that "=". An argument not starting with "--" only has its first
			// character printed.
			switch (args[i].substring(0, Math.min(2, args[i].length()))) {
			case "--":
				String[] parts = args[i].split("=");
				if (parts.length > 1) {
					if (args[i].startsWith("--appDir")) {
						appDir = parts[1];
					} else if (args[i].startsWith("--junitDir")) {
						junitDir = parts[1];
					}
				} else {
					System.out.println("Argument with no value " + parts[0]);
				}
				break;
			default:
				System.out.println(args[i].substring(0, Math.min(1, args[i].length())));
				break;
			}
		}

		cwp = new CWPValidator(appDir, junitDir);
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				JplasValidator.stop(new String[] {});
			}
		});
		start(args);
	}

	private static void startThread() {
		Utils.log("Starting the Validator Program");
		thread = new Thread(cwp);
		thread.start();
	}

	public static void start(String[] args) {
		startThread();
		// Do NOT return from main ...
		synchronized (thread) {
			try {
				// wait needs the thread's monitor, hence the synchronized block; it returns when
				// stop calls notify, and also when the worker ends, since a finishing thread
				// notifies waiters on its own Thread object.
				thread.wait();
			} catch (InterruptedException e) {
				Utils.log("'Wait' interrupted: " + e.getMessage());
			}
		}
	}

	public static void stop(String[] args) {
		if (thread != null) {
			Utils.log("Stopping the thread");
			thread.interrupt();
			synchronized (thread) {
				thread.notify();
			}
			// The JVM halts once the shutdown hook returns, so give the worker time to end.
			try {
				thread.join(10 * Utils.MS_PER_SEC);
			} catch (InterruptedException e) {
				Utils.log("'Join' interrupted: " + e.getMessage());
			}
		} else {
			Utils.log("No thread to interrupt");
		}
	}
}
