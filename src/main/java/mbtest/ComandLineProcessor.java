/*
 * Turns MBTester command-line words into a configured tester in two calls that must come in this
 * order. parseCommandLine expands "@file" words into the words of that file, matches each word
 * case-insensitively against the options table and queues OptValue pairs in opts. applyOptions
 * then replays that queue, in order, onto an MBTester, filling its suite list with suites, tests
 * and test classes. Settings always go to the current suite and test, and the tsSet/tSet flags
 * decide whether a later -testsuite or -test renames the current one or starts a new one.
 */
package mbtest;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import mbtest.components.CTest;
import mbtest.components.CTestClass;
import mbtest.components.CTestSuite;
import mbtest.exploration.Explorer;
import mbtest.tracing.Logger;
import mbtest.util.Utils;

/**
 * Class which processes command line options of MBTester and
 * configures the tester according to these options.
 */
public class ComandLineProcessor {

	/**
	 * Logger
	 */
	public static final Logger logger = new Logger (ComandLineProcessor.class);

	//
	// Constants common for all option
	//

	/**
	 * Directory for test reports 
	 */
	public static final String REPORTDIROPT = "REPORTDIR";
	/**
	 * Default value for option REPORTDIROPT
	 */
	public static final String DEF_REPORTDIR = "./";

	/**
	 * Get help on command line options 
	 */
	public static final String HELPOPT = "HELP";

	/**
	 * Configuration file name
	 */
	public static final String CONFFILEOPT = "CONFFILE";
	/**
	 * Default value for option CONFFILEOPT
	 */
	public static final String DEF_CONFFILE = "mbt.xml";

	//
	// Constants for options of level 1 (test suite options)
	//

	/**
	 * Test suite name
	 */
	public static final String TESTSUITEOPT = "TESTSUITE";

	//
	// Constants for options of level 2 (test options)
	//

	/**
	 * Test name
	 */
	public static final String TESTOPT = "TEST";

	//
	// Constants for options of level 3 (test class options)
	//

	public static final String TESTCLASSOPT = "TESTCLASS";

	//
	// Other options
	//

	public static final String GROUPSOPT = "GROUPS";
	public static final String EXCLUDEOPT = "EXCLUDE";
	public static final String RETAINOPT = "RETAIN";

	/**
	 * These names are the keys applyOptions compares against; the word typed on the command line
	 * is the option field of the table entry, e.g. MAXFAILOPT is typed as -maxfails.
	 */
	public static final String LOGOPT = "LOGMODE";
	public static final String DEF_LOGOPT = "info";
	public static final String EXPLOPT = "EXPLORER";
	public static final String DEF_EXPLOPT = "bfs";
	public static final String MAXSTATESOPT = "MAXSTATES";
	public static final String MAXTRANSOPT = "MAXTRANSITIONS";
	public static final String MAXPATHOPT = "MAXPATH";
	public static final String MAXFAILOPT = "MAXFAILURES";
	/**
	 * Typed as -ignorefails; it takes no value and makes the current test ignore failures.
	 */
	public static final String FAILPOLICYOPT = "FAILPOLICY";
	public static final String REDUCTFAILSOPT = "REDUCTFAILS";

	/**
	 * Symbols delimiting names in list options
	 */
	public static final char LISTOPTDELIMITER = ';';

	/**
	 * Symbols delimiting arguments of a testclass instantiation in 
	 * TESTCLASS option's value
	 */
	public static final char ARGSSTART = '(';
	/**
	 * Together with ARGSSTART and ARGSDELIMITER, a -testclass value such as "A(1,2);B" gives class
	 * A with arguments "1" and "2", and class B with none.
	 */
	public static final char ARGSEND = ')';
	public static final char ARGSDELIMITER = ',';

	//
	// Constants for CTestClass initial level
	//

	/**
	 * Initialisation level: testclass has not been defined
	 */
	public static final int INIT_LEVEL = -1;
	/**
	 * Initialisation level: global level
	 */
	public static final int GLOBAL_LEVEL = 0;
	/**
	 * Initialisation level: suite level
	 */
	public static final int SUITE_LEVEL = 1;
	/**
	 * Initialisation level: test level
	 */
	public static final int TEST_LEVEL = 2;
	/**
	 * Initialisation level: class level
	 */
	public static final int CLASS_LEVEL = 3;

	/**
	 * System options structure
	 */
	static class Option {
		/**
		 * Internal key shared by aliases, e.g. both -? and -help carry HELPOPT, so applyOptions
		 * handles them alike.
		 */
		String name;
		/**
		 * Switch text as typed, compared with equalsIgnoreCase, so "-TEST" also matches.
		 */
		String option;
		/**
		 * A null value marks a switch that takes no value; a non-null one makes parseCommandLine
		 * consume the next word as the value. In this class it is otherwise only printed by
		 * printHelp.
		 */
		String defValue;
		String comment;
		/**
		 * One of the INIT/GLOBAL/SUITE/TEST/CLASS_LEVEL constants.
		 */
		int level;
		boolean mandatory;
		/**
		 * True for options whose value is a ';'-separated list.
		 */
		boolean list;
		/**
		 * True for options whose value applyOptions parses as an int.
		 */
		boolean number;
		
		Option (String name, String option, String defValue, String comment, int level, boolean mandatory, boolean list, boolean number) {
			this.name = name;
			this.option = option;
			this.defValue = defValue;
			this.comment = comment;
			this.level = level;
			this.mandatory = mandatory;
			this.list = list;
			this.number = number;
		}
	}

	/**
	 * Structure to build command line structure
	 */
	static class OptValue {
		/**
		 * Table entry that matched the switch.
		 */
		Option option;
		/**
		 * Word that followed the switch, or null for a switch that takes no value.
		 */
		String value;
		OptValue (Option option, String value) {
			this.option = option;
			this.value = value;
		}
	}

	/**
	 * Command line configuration options
	 */
	static Option[] options = {
		new Option (CONFFILEOPT,       "-conffile",        DEF_CONFFILE,     "Configuration file name",     TEST_LEVEL, false, true,  false),
		new Option (REPORTDIROPT,      "-d",               DEF_REPORTDIR,    "Directory for test reports",  GLOBAL_LEVEL, false, false, false),
		new Option (HELPOPT,           "-?",               null,             "Get help on command line options", GLOBAL_LEVEL, false, false, false),
		new Option (HELPOPT,           "-help",            null,             "Get help on command line options", GLOBAL_LEVEL, false, false, false),
		new Option (TESTSUITEOPT,      "-testsuite",       "",               "Test suite name and configuration", SUITE_LEVEL, false, false, false),
		new Option (TESTOPT,           "-test",            "",               "Test name and configuration", TEST_LEVEL,  false, false, false),
		new Option (TESTCLASSOPT,      "-testclass",       "",               "List of test classes", CLASS_LEVEL, false, true, false),
		new Option (TESTCLASSOPT,      "-testobj",         "",               "List of test classes", CLASS_LEVEL, false, true, false),
		new Option (GROUPSOPT,         "-groups",          "",               "List of groups to include in test", TEST_LEVEL,  false, true, false),
		new Option (EXCLUDEOPT,        "-exclude",         "",               "List of groups to exclude from test", TEST_LEVEL,  false, true, false),
		new Option (RETAINOPT,         "-retain",          "",               "List of groups to retain in test", TEST_LEVEL,  false, true, false),
		new Option (LOGOPT,            "-loglevel",        DEF_LOGOPT,       "Logging level",      TEST_LEVEL,  false, false, false),
		new Option (EXPLOPT,           "-explorer",        DEF_EXPLOPT,      "Explorer kind",      TEST_LEVEL,  false, false, false),
		new Option (MAXSTATESOPT,      "-maxstates",       "500",            "Maximum number of states", TEST_LEVEL,  false, false, true),
		new Option (MAXTRANSOPT,       "-maxtransitions",  "5000",           "Maximum number of transitions", TEST_LEVEL,  false, false, true),
		new Option (MAXPATHOPT,        "-maxpath",         "20000",          "Maximum total length of path performed", TEST_LEVEL, false, false, true),
		new Option (MAXFAILOPT,        "-maxfails",        "20",             "Maximum number of failures to ignore or resume", TEST_LEVEL, false, false, true),
		new Option (FAILPOLICYOPT,     "-ignorefails",     null,             "Ignore failures instead of resuming", TEST_LEVEL, false, false, false),
		new Option (REDUCTFAILSOPT,    "-reductfails",     null,             "Reduce failure paths and generate code reproducing them", TEST_LEVEL, false, false, false),

	};

	/**
	 * Relies on the -conffile entry staying first in the table, since bare words are recorded
	 * against this entry.
	 */
	static Option conffile = options [0];

	/**
	 * Command line options
	 */
	List<OptValue> opts = new ArrayList<OptValue> ();

	/**
	 * Parses command line into the list of option values.
	 * @param args Command line arguments
	 */
	public void parseCommandLine (String [] args) {
		// All "@file" words are replaced first, so switches and values read from a file are
		// matched like typed ones.
		List<String> arglist = expandArgs (args);
		// The index is advanced inside the body because a switch with a value uses up two words.
		for (int i = 0; i < arglist.size (); ) {
			String arg = arglist.get (i);
			boolean found = false;
			// No break: every entry whose switch matches adds its own OptValue.
			for (int j = 0; j < options.length; j++) {
				if (options [j].option.equalsIgnoreCase (arg)) {
					found = true;
					if (options [j].defValue != null) {
						// A value switch as the last word has nothing to take, so it is warned
						// about and dropped.
						if (i + 1 >= arglist.size ()) {
							logger.logWarning ("Missing "+options [j].comment + " after " + options [j].option+ ", ignored");
						} else {
							// The next word is taken whatever it looks like, e.g. "-test -d"
							// records "-d" as the test name.
							String s = arglist.get (i + 1);
							opts.add (new OptValue (options [j], s));
						}
						// Skips the value word; together with the increment at the loop end the
						// index moves by two.
						i++;
					} else {
						opts.add (new OptValue (options [j], null));
					}
				}
			}
			// A word that is not a known switch and has no leading '-' is treated as a
			// configuration file name, as if it followed -conffile; an empty word is warned about.
			if (! found) {
				if (arg.startsWith ("-") || arg.isEmpty ())
					logger.logWarning("Unknown option "+arg+", ignored");
				else
					opts.add (new OptValue (conffile, arg));
			}
			i++;
		}
	}

	/**
	 * Expands arguments, loads command line content from files given after '@'
	 * @param args Command line arguments
	 * @return Expanded command line
	 */
	private List<String> expandArgs (String [] args) {
		// Expansion is one level deep: a word read from a file that starts with '@' is kept as a
		// plain word.
		List<String> arglist = new ArrayList<String> ();
		for (String s : args) {
			if (s.startsWith ("@")) {
				String fname = s.substring (1);
				// The file's words are inserted where the "@file" word stood, keeping their order.
				arglist.addAll (parseFile (fname));
			} else {
				arglist.add (s);
			}
		}
		return arglist;
	}

	/**
	 * Reads command line from a file
	 * @param fname File name
	 * @return List of command line words
	 */
	private List<String> parseFile (String fname) {
		List<String> res = new ArrayList<String> ();
		try {
			BufferedReader buf = new BufferedReader (new FileReader (fname));
			String line;
			while ((line = buf.readLine ()) != null) {
				// Splitting on a single whitespace character yields empty strings between repeated
				// spaces or tabs; they are dropped just below.
				for (String s : line.split ("\\s")) {
					if (! "".equals (s)) {
						res.add (s);
					}
				}
			}
			// Reached only when reading succeeds.
			buf.close ();
		} catch (IOException e) {
			// On an I/O error the trace is printed and the words read so far are returned; a file
			// that cannot be opened gives an empty list.
			e.printStackTrace ();
		}
		return res;
	}

	/**
	 * Sets defined system options (configuration of MBTester and
	 * CTests)
	 * @param mbt MBTest to affect
	 */
	void applyOptions (MBTester mbt) {
		// A fresh Configuration is created, so reportdir keeps its "./" field default unless -d is
		// given.
		mbt.configuration = new MBTester.Configuration ();
		// tsSet and tSet mean the current suite or test already holds settings, so a following
		// -testsuite or -test must open a new one instead of naming the current one.
		boolean tsSet = false;
		boolean tSet = false;
		// Help is printed once even when both -? and -help are given; a repeated help entry
		// matches no branch and is ignored.
		boolean helpPrinted = false;
		HashSet<String> tmpset = new HashSet<String> ();
		// An initial suite and test exist before any option is read so that options given before
		// -testsuite or -test have a target; the suite is registered at once.
		CTestSuite ts = new CTestSuite ();
		CTest test = new CTest (ts);
		CTestClass tc = null;
		mbt.suites.add (ts);

		for (int i = 0; i < opts.size (); i++) {
			OptValue ov = opts.get (i);
			String optname = ov.option.name;
			String val = ov.value;

			if (optname.equals (HELPOPT) && ! helpPrinted) {
				helpPrinted = true;
				printHelp ();
			} else if (optname.equals (REPORTDIROPT)) {
				mbt.configuration.reportdir = val;
			} else if (optname.equals (LOGOPT)) {
				// Marks the current test and suite as used, so a later -testsuite or -test starts
				// new ones rather than renaming these.
				tSet = tsSet = true;
				int j = 0;
				// Case-insensitive linear search; j ends at the matching index, or at
				// levels.length when nothing matches.
				for (; j < Logger.levels.length && ! Logger.levels [j].equalsIgnoreCase (val); j++);
				if (j == Logger.levels.length) {
					logger.logError ("No such logging level exists : "+val);
					logger.logError ("Preserving current logging level : "+Logger.getDefaultLogLevelString ());
				} else {
					// The level index is stored on the current test and also made the global
					// default level.
					test.setLogLevel (j);
					if (Logger.getDefaultLogLevel () != j) {
						Logger.setDefaultLogLevel (j);
					}
				}
			} else if (optname.equals (EXPLOPT)) {
				tSet = tsSet = true;
				int j = 0;
				// Same search over the explorer kinds; the stored kind is the table's spelling,
				// not the typed one.
				for (; j < Explorer.kinds.length && ! Explorer.kinds [j].equalsIgnoreCase (val); j++);
				if (j == Explorer.kinds.length) {
					logger.logError ("No such explorer kind exists : "+val);
					logger.logError ("Preserving current explorer kind : "+Explorer.defaultKind);
				} else {
					test.setExplorerKind (Explorer.kinds [j]);
				}
			} else if (optname.equals (MAXSTATESOPT)) {
				tSet = tsSet = true;
				try {
					// A non-numeric value such as "5k" is logged and the test keeps its previous
					// limit; negative numbers are passed on unchanged.
					int j = Integer.parseInt (val);
					test.setMaxNumberOfStates (j);
				} catch (NumberFormatException e) {
					logger.logError ("Illegal value of "+ov.option.option+" : "+val);
				}
			} else if (optname.equals (MAXTRANSOPT)) {
				tSet = tsSet = true;
				try {
					int j = Integer.parseInt (val);
					test.setMaxNumberOfTransitions (j);
				} catch (NumberFormatException e) {
					logger.logError ("Illegal value of "+ov.option.option+" : "+val);
				}
			} else if (optname.equals (MAXPATHOPT)) {
				tSet = tsSet = true;
				try {
					int j = Integer.parseInt (val);
					test.setMaximumPathLength (j);
				} catch (NumberFormatException e) {
					logger.logError ("Illegal value of "+ov.option.option+" : "+val);
				}
			} else if (optname.equals (MAXFAILOPT)) {
				tSet = tsSet = true;
				try {
					int j = Integer.parseInt (val);
					test.setMaxNumberOfIgnorableErrors (j);
				} catch (NumberFormatException e) {
					logger.logError ("Illegal value of "+ov.option.option+" : "+val);
				}
			} else if (optname.equals (CONFFILEOPT)) {
				// Does not set tSet or tsSet, so "cfg.xml -test T1" gives the initial test both
				// the context path cfg.xml and the name T1.
				test.setContextPath (val);
			} else if (optname.equals (FAILPOLICYOPT)) {
				tSet = tsSet = true;
				test.setIgnoreFailures (true);
			} else if (optname.equals (REDUCTFAILSOPT)) {
				tSet = tsSet = true;
				test.setReductFails (true);
			} else if (optname.equals (TESTSUITEOPT)) {
				// Example "-testsuite A -test t1 -testsuite B": the first names the initial suite
				// A, -test names the initial test t1, and the second, finding tsSet, appends a new
				// suite B with a new test.
				if (tsSet) {
					ts = new CTestSuite ();
					test = new CTest (ts);
					tSet = false;
					mbt.suites.add (ts);
				} else {
					tsSet = true;
				}
				ts.setName (val);
			} else if (optname.equals (TESTOPT)) {
				// A test always marks its suite as used; the current test is renamed only while
				// nothing has been set on it yet.
				tsSet = true;
				if (tSet) {
					test = new CTest (ts);
				} else {
					tSet = true;
				}
				test.setName (val);
			} else if (optname.equals (TESTCLASSOPT)) {
				logger.logDebug ("Processing : "+ov.option.option+" : "+val);
				tSet = tsSet = true;

				tmpset.clear ();
				int l = 0;
				int k;
				// Each item before a ';' is handled here; the text after the last ';' is handled
				// after the loop.
				while ((k = val.indexOf (LISTOPTDELIMITER, l)) != -1) {
					String item = val.substring (l, k);
					int m;
					if ((m = item.indexOf (ARGSSTART)) != -1) {
						int n;
						// Without ')' the arguments run to the end of the item.
						if ((n = item.indexOf (ARGSEND)) == -1) {
							logger.logWarning ("Illegal value of "+ov.option.option+" : "+val);
							logger.logWarning ("Considering "+item.substring (m + 1)+" as parameters of "+item.substring (0,m)+" constructor");
							n = item.length ();
						} else if (n != item.length () - 1) {
							logger.logWarning ("Illegal value of "+ov.option.option+" : "+val);
							logger.logWarning ("Considering "+item.substring (m + 1,n)+" as parameters of "+item.substring (0,m)+" constructor");
						}
						// Each new CTestClass is attached to the current test; tc keeps only the
						// last one.
						tc = new CTestClass (item.substring (0, m), test);
						String args = item.substring (m + 1, n);
						m = 0;
						// Splits on ','; e.g. "A(1,2)" gives m=1, n=5, args "1,2", then the
						// arguments "1" and "2".
						while ((n = args.indexOf (ARGSDELIMITER, m)) != -1) {
							tc.addArgument (args.substring (m, n));
							m = n + 1;
						}
						tc.addArgument (args.substring (m));
					} else {
						tc = new CTestClass (item, test);
					}
					l = k + 1;
				}
				// The last item, or the whole value when it has no ';', goes through the same
				// steps; a value ending in ';' yields an empty item here.
				String item = val.substring (l);
				int m;
				if ((m = item.indexOf (ARGSSTART)) != -1) {
					int n;
					if ((n = item.indexOf (ARGSEND)) == -1) {
						logger.logWarning ("Illegal value of "+ov.option.option+" : "+val);
						logger.logWarning ("Considering "+item.substring (m + 1)+" as parameters of "+item.substring (0,m)+" constructor");
						n = item.length ();
					} else if (n != item.length () - 1) {
						logger.logWarning ("Illegal value of "+ov.option.option+" : "+val);
						logger.logWarning ("Considering "+item.substring (m + 1,n)+" as parameters of "+item.substring (0,m)+" constructor");
					}
					tc = new CTestClass (item.substring (0, m), test);
					String args = item.substring (m + 1, n);
					m = 0;
					while ((n = args.indexOf (ARGSDELIMITER, m)) != -1) {
						tc.addArgument (args.substring (m, n));
						m = n + 1;
					}
					tc.addArgument (args.substring (m));
				} else {
					tc = new CTestClass (item, test);
				}

			} else if (optname.equals (GROUPSOPT)) {
				tSet = tsSet = true;

				// tmpset is cleared for each -groups occurrence and stops an item repeated within
				// the loop from being added twice.
				tmpset.clear ();
				int l = 0;
				int k;
				while ((k = val.indexOf (LISTOPTDELIMITER, l)) != -1) {
					String item = val.substring (l, k);
					if (! tmpset.contains (item)) {
						test.getFilter ().getGroups ().add (item);
						tmpset.add (item);
					}
					l = k + 1;
				}
				// The text after the last ';' is added without the tmpset check.
				String item = val.substring (l);
				test.getFilter ().getGroups ().add (item);

			} else if (optname.equals (EXCLUDEOPT)) {
				tSet = tsSet = true;

				// No duplicate check here: each item is added as it comes, e.g. "a;b" adds "a"
				// then "b".
				int l = 0;
				int k;
				while ((k = val.indexOf (LISTOPTDELIMITER, l)) != -1) {
					String item = val.substring (l, k);
					test.getFilter ().getExcluded ().add (item);
					l = k + 1;
				}
				String item = val.substring (l);
				test.getFilter ().getExcluded ().add (item);

			} else if (optname.equals (RETAINOPT)) {
				tSet = tsSet = true;

				// Same splitting as -exclude, filling the retained list of the current test's
				// filter.
				int l = 0;
				int k;
				while ((k = val.indexOf (LISTOPTDELIMITER, l)) != -1) {
					String item = val.substring (l, k);
					test.getFilter ().getRetained ().add (item);
					l = k + 1;
				}
				String item = val.substring (l);
				test.getFilter ().getRetained ().add (item);

			}
		}

	}

	/**
	 * Prints help on MBTest command line options
	 */
	public void printHelp () {
		System.out.println ("MBTester - model-based test engine");
		System.out.println ("Possible options:");
		// Every table entry is listed, so aliases such as -? and -help appear separately.
		for (int i = 0; i < options.length; i++) {
			Option o = options [i];
			// Pads the switch to 15 columns; switches without a value show "(default : null)"
			// through string concatenation.
			System.out.println ("  "+Utils.expandWithWSTo (o.option, 15)+" : "+o.comment+" (default : "+o.defValue+")");
		}
	}

}
