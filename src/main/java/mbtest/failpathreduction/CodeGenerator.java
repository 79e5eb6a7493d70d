/*
 * Turns recorded failing paths into replay sources. AddError queues a path with its message, and
 * run then writes one TestClass subclass per queued error, in queue order, whose partN methods
 * replay that path's transitions by reflection. It then writes a driver class that obtains the
 * tested object and runs every replay as its own @Test method. Each replay receives the reflected
 * class through SetClass and the tested object through run(Object), both called from the driver.
 * The driver's main starts MBTester on itself and passes a configuration file only when the first
 * error's test had an application context.
 */
package mbtest.failpathreduction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedList;

import mbtest.exploration.TestStateMachine;
import mbtest.tracing.Logger;

/**
 * Writes one source file per recorded error, named testK after its position in ErrorList, plus
 * ErrorTest.java, which runs every testK against one instance of the tested class. Files go under
 * src/mbtest/exploration, relative to the working directory, created if missing, and replace
 * existing ones.
 */
public class CodeGenerator
  {
    /**
     * Insertion order fixes each error's number K in the generated testK and shortPathK names.
     */
    private LinkedList<ErrorInfo> ErrorList = new LinkedList<ErrorInfo>();
    static final String ConfigName = "accountConfig.xml";
    static final String ExplorerType = "bfs";
    /**
     * Cap on replayed transitions per generated partN method. A path of 3500 transitions gives
     * 3500 / 1600 + 1 = 3 methods, covering 0–1599, 1600–3199 and 3200–3499; a path of exactly
     * 3200 also gives 3, the last with an empty body.
     */
    static final int MaxNumOfTransitions = 1600;
    
    /**
     * Pairs a failing path with its message for run; only the path is read when writing sources.
     */
    public class ErrorInfo
      {
        String msg;
        PathReductor.PathInfo path;
        
        ErrorInfo(String msg, PathReductor.PathInfo pth)
          {
            this.msg = msg;
            this.path = pth; 
          }
        
      }
    
    public static final Logger logger = new Logger(CodeGenerator.class);
    
    public void AddError(PathReductor.PathInfo pth, String msg)
     {
        ErrorList.add(new ErrorInfo(msg, pth));
     }
    
    /*
     * Generate code based on minimized paths of current program bugs
     */
    public void run() throws Throwable
     {
        
        int NumOfMethods, NumOfTransitions, CurrentNumOfTransition;
        ErrorInfo tmpError;
        FileOutputStream outFile;
        PrintWriter writer;
        int ErrorNum = ErrorList.size();
        Iterator<ErrorInfo> ErrorIterator;
        String ClassName, FileName;
        TestStateMachine.Transition tmpTransition;
        Method currentMth;
        
        // Creates the output directory and any missing parents before the first FileOutputStream,
        // which cannot create directories itself.
        new File("src/mbtest/exploration").mkdirs();
        // Advanced once per k, so error k is the k-th element added.
        ErrorIterator = this.ErrorList.iterator();
        for (int k = 0; k < ErrorNum; k++)
         {
            tmpError = ErrorIterator.next();
            NumOfTransitions = tmpError.path.path.size(); 
            CurrentNumOfTransition = 0;
            
            ClassName = "test" + k;
            FileName = "src/mbtest/exploration/" + ClassName + ".java";
            
            outFile = new FileOutputStream(FileName);
            writer = new PrintWriter(outFile);
            
            writer.println("package mbtest.exploration;");
            writer.println("import mbtest.failpathreduction.TestClass;");
            writer.println("public class " + ClassName + " extends TestClass\n{");
            
            // lastMth carries over between partN methods. A slice that starts with the same method
            // as the previous slice's last transition emits no getDeclaredMethod line and relies
            // on set still holding that method from the previous part.
            Object lastMth = null, args;
            
            NumOfMethods = NumOfTransitions / MaxNumOfTransitions + 1;
            for(int l = 0; l < NumOfMethods; l++)
              {
                writer.println("  public void part" + l + "() throws Throwable\n  {");
                // Upper bound is the end of this slice or the end of the path, whichever comes
                // first.
                for(int i = CurrentNumOfTransition; i < min(tmpError.path.path.size(), (l+1) * MaxNumOfTransitions); i++)
                 {
                     Class<?>[] types;
                    tmpTransition = (TestStateMachine.Transition)tmpError.path.path.get(i);
                    currentMth = tmpTransition.getMethod().getMethod();
                    // Opens a getDeclaredMethod statement only when the method changes; the
                    // branches below append the parameter classes and the closing parenthesis
                    // under the same test, so runs of one method reuse the set field.
                    if (!currentMth.equals(lastMth))
                        writer.print("    set = c.getDeclaredMethod(\"" + currentMth.getName() + "\"");
                    args = tmpTransition.getArgs();
                    
                    types = currentMth.getParameterTypes();
                    int length = types.length;                  
                    if (length > 0)
                     {
                        if (length > 1)
                         {
                            // With two or more parameters, the transition's arguments arrive as an
                            // Object array with one entry per parameter.
                            Object tmpArgs[] = (Object[])tmpTransition.getArgs();
                            if (!currentMth.equals(lastMth))
                              {
                                for(int j = 0; j < length; j++)
                                 {
                                    Class<?> tmpClass = types[j];
                                    writer.print(", " + tmpClass.getCanonicalName());
                                    writer.print(".class");
                                 }
                                writer.println(");");
                              }
                            // The start state goes in only as a logged string. Each argument is
                            // printed by its toString, so the generated file compiles only when
                            // that text is a valid Java expression of the parameter's type.
                            writer.print("    log(\"" + tmpTransition.getStartState() + "\", new Object[] {");
                            for(int j = 0; j < length; j++)
                             {
                                writer.print(tmpArgs[j]);
                                // Separator between arguments, omitted after the last one.
                                if (j < tmpArgs.length - 1)
                                    writer.print(", ");
                             }
                            writer.println("});");
                         }
                        else
                         {
                            if (!currentMth.equals(lastMth))
                              {
                                Class<?> tmpClass = types[0];
                                writer.print(", " + tmpClass.getCanonicalName());
                                writer.println(".class);");
                              }
                            // With one parameter, getArgs returns the argument itself rather than
                            // an array, and it is printed inside a one-element array.
                            writer.println("    log(\"" + tmpTransition.getStartState() + "\", new Object[] {" + args + "});");
                         }
                      }
                    else
                     {
                        // A method without parameters gets its statement closed right after the
                        // name and is passed an empty argument array.
                        if (!currentMth.equals(lastMth))
                            writer.println(");");
                        writer.println("    log(\"" + tmpTransition.getStartState() + "\", new Object[] {});");
                     }
                    lastMth = currentMth;
                 }
                // Moves the start of the next slice forward by the full cap, matching the upper
                // bound used in the loop above.
                CurrentNumOfTransition += MaxNumOfTransitions;
                
                writer.println("  }");
              }

            // The generated run stores the tested object in t before calling the parts, because
            // log invokes set on t. The parts run in order, since each may rely on set as left by
            // the previous one.
            writer.println("  public void run(Object tt) throws Throwable\n  {");
            writer.println("    t = tt;");
            for(int i = 0; i < NumOfMethods; i++)
              {
                writer.println("    this.part" + i + "();");
              }
            
            writer.println("  }\n}");
            
            // Flushes the generated text through the PrintWriter before the underlying stream is
            // closed.
            writer.close();
            outFile.close();
         }
        
        // Throws NoSuchElementException when no error was added, before the file is opened. The
        // tested class is read from the first error only, so all errors must come from the same
        // test class.
        tmpError = ErrorList.getFirst();
        // Both names come from the first error's state machine: name is passed to Class.forName
        // here and in the generated code, while source is the canonical name used for the import
        // and for SetClass.
        String name = tmpError.path.m.getFirst().getTestClass().getName();
        String source = tmpError.path.m.getFirst().getTestClass().getJavaClass().getCanonicalName();
        
        FileName = "src/mbtest/exploration/ErrorTest.java";
        outFile = new FileOutputStream(FileName);
        writer = new PrintWriter(outFile);
        
        writer.println("package mbtest.exploration;");
        writer.println("import org.springframework.context.ApplicationContext;");
        writer.println("import mbtest.MBTester;");
        writer.println("import mbtest.annotations.BeforeTest;");
        writer.println("import mbtest.annotations.Test;");
        writer.println("import mbtest.components.CTest;");
        
        writer.println("import " + source + ";");        

        for(int i = 0; i < ErrorNum; i++)
         {
            writer.println("import mbtest.exploration.test" + i + ";");
         }
        
        writer.println("@Test");
        writer.println("public class ErrorTest");
        writer.println("  {");
        writer.println("    Class<?> c;");
        writer.println("    Object test;");
        writer.println("    @BeforeTest");
        writer.println("    public void initFields() throws Throwable");
        writer.println("    {");
        writer.println("      ApplicationContext ctx = CTest.getCurrentTest().getAppContext();");
        writer.println("      if (ctx != null)");
        writer.println("      {");
        
        // The class is loaded at generation time only to get its simple name; this throws
        // ClassNotFoundException if it is not on the current classpath.
        Class<?> tmpClass = Class.forName(name);

        // The generated code looks up beans of that type and uses the first name returned.
        writer.println("        String[] str = ctx.getBeanNamesForType(" + tmpClass.getSimpleName() + ".class);"); 
        writer.println("        test = (" + tmpClass.getSimpleName() + ")ctx.getBean(str[0]);");        
        
        writer.println("      }");        
        writer.println("      else");
        writer.println("      {");
        writer.println("        c = Class.forName(\"" + name + "\");");
        writer.println("        test = c.newInstance();");
        writer.println("      }");
        writer.println("    }");
        
        for(int i = 0; i < ErrorNum; i++)
         {
            writer.println("   @Test");
            writer.println("   public void shortPath" + i + "() throws Throwable");
            writer.println("   {");
            writer.println("    test" + i + " tst;");
            writer.println("    tst = new test" + i + "();");
            // Each replay receives the reflected class before run, since its getDeclaredMethod
            // calls go through c.
            writer.println("    tst.SetClass(" + source + ".class);");
            writer.println("    tst.run(test);");
            writer.println("   }");
            writer.println(" ");
         }    
        
        writer.println("   public static void main(String[] args)");
        writer.println("   {");
        writer.println("     MBTester.main(new String[]{");
        writer.println("         \"-loglevel\"      , \"info\""); 
        writer.println("       , \"-testclass\"     , \"mbtest.exploration.ErrorTest\"");
        writer.println("       , \"-explorer\"      , \"bfs\"");
        // -conffile is written only when the first error's test had an application context,
        // matching the ctx != null branch of the generated initFields.
        if (tmpError.path.m.getTest().getAppContext() != null)
          {
            writer.println("       , \"-conffile\"      , \"" + tmpError.path.m.getTest().getContextPath() + "\"");
          }
        writer.println("       , \"-maxtransitions\", \"-1\""); 
        writer.println("       , \"-maxstates\"     , \"-1\"");
        writer.println("       , \"-maxpath\"       , \"-1\"");
        // With 3 recorded errors this writes "2".
        writer.println("       , \"-maxfails\"      , \"" + (ErrorNum-1) + "\"");
        writer.println("    });");
        writer.println("  }");
            
        writer.println("}");
        writer.close();
        outFile.close();
        
        logger.logSummary("Test was successfully generated");
     }
    
    /**
     * Returns the smaller value, or a when they are equal.
     */
    private int min (int a, int b)
      {
        if (b < a)
            return b;
        return a;
      }
}
