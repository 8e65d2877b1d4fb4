/*
 * Describes one menu add-in by name, type, class name and interface version, and runs it by
 * loading the named class reflectively on every call to run. The constructor rejects any version
 * outside 1 to 2 and any type other than the four TYPE_ constants, so run only ever meets a known
 * version. Version 1 add-ins are created once and then reused on later calls. Version 2 add-ins
 * are constructed anew on each call and receive the preferences as well.
 */
package de.albetia.diplomacy.diptool;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.swing.JFrame;

class AddIn
{
  private String Name;
  private String Type;
  private int Version;
  private String ClassName;
  /**
   * Holds the version 1 instance. It is created lazily on the first run and kept for later runs,
   * and it stays null for version 2.
   */
  private Object AddIn;
  
  private final static int VERSION_1     = 1;
  private final static int VERSION_2     = 2;
  private final static int MIN_VERSION   = VERSION_1;
  private final static int MAX_VERSION   = VERSION_2;
  
  final static String TYPE_ROOT = "Root";
  final static String TYPE_GAMEGROUP = "GameGroup";
  final static String TYPE_GAME = "Game";
  final static String TYPE_TURN = "Turn";
  
  AddIn(String name, String type, String className, int version) throws Exception
  {
    if (version < MIN_VERSION || version > MAX_VERSION)
      throw(new IllegalArgumentException("Unsupported version " + version));
    // The check calls equals on the argument, so a null type ends in NullPointerException, not
    // IllegalArgumentException.
    if (!type.equals(TYPE_ROOT) && !type.equals(TYPE_GAMEGROUP) && !type.equals(TYPE_GAME) && !type.equals(TYPE_TURN))
      throw new IllegalArgumentException("Unsupported type '" + type + "'");
    Name = name;
    Type = type;
    ClassName = className;
    Version = version;
  }
  
  String getName()
  {
    return(Name);
  }
  
  String getType()
  {
    return(Type);
  }
  
  void run(JFrame frame, Preferences prefs, Object parent) throws Exception
  {
    try {
      // The class is resolved here on each run, so a missing class only shows up when the add-in
      // is started, not when it is constructed.
      Class addin = Class.forName(ClassName);
      if (Version == VERSION_1) {
        // Version 1 add-ins keep one instance and are invoked through run(JFrame, Object)
        if (AddIn == null)
          AddIn = addin.newInstance();
        Method run = addin.getMethod("run", new Class[] { JFrame.class, Object.class });
        run.invoke(AddIn, new Object[] { frame, parent });
      } else {
        // Version 2 add-ins do their work in the constructor
        Constructor constructor = addin.getConstructor(new Class[] { JFrame.class, Preferences.class, Object.class });
        constructor.newInstance(new Object[] { frame, prefs, parent });
      }
    } catch(ClassNotFoundException e) {
      // A missing class and a class that fails to link both reach the caller as
      // ClassNotFoundException naming ClassName, with the original as cause. Other reflection
      // failures, such as a missing method or constructor, pass through unchanged.
      throw new ClassNotFoundException("Class '" + ClassName + "' not found", e);
    } catch(NoClassDefFoundError e) {
      throw new ClassNotFoundException("Class '" + ClassName + "' not found", e);
    }
  }
}
