/*
 * Exercises the Gradle plugin on a throwaway project built with ProjectBuilder in a JUnit
 * temporary directory. Each test applies the plugin, writes a manifest and activity sources with
 * the helpers, then calls the integration task's integrate method directly instead of running a
 * build. Assertions read the files back and check what was added, how often and where. Literal
 * occurrence counts catch duplicates when the integration is run twice, and one test reads a
 * private static field by reflection.
 */
package com.dorrerio.nv.gradle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.nv.profile.InstrumentProfileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.gradle.api.Project;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NVPluginTest 
{
  /**
   * LAUNCHER is an intent filter with the launcher category; START is the exact line the
   * integration is expected to insert into the start activity.
   */
  private static final String LAUNCHER = "<intent-filter><category android:name=\"android.intent.category.LAUNCHER\"/></intent-filter>";
  private static final String START = "com.nvcap.api.rum.NvCap.start(this,\"\");";

  /**
   * A fresh directory per test serves as the project directory, so every relative path passed to
   * write resolves under it.
   */
  @TempDir
  File dir;
  private Project project;

  @BeforeEach
  void applyPlugin() 
  {
    project = ProjectBuilder.builder().withProjectDir(dir).build();
    project.getPluginManager().apply("com.dorrerio.nv");
  }

  private NVPluginExtension nv() 
  {
    return project.getExtensions().getByType(NVPluginExtension.class);
  }

  /**
   * Bypasses the task graph and up-to-date checks, so each call runs the whole integration again.
   */
  private void run() 
  {
    ((NvIntegrationTask) project.getTasks().getByName("nvIntegration")).integrate();
  }

  /**
   * Creates missing parent directories and overwrites any existing file.
   */
  private File write(String path, String content) throws IOException 
  {
    File file = new File(dir, path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  private static String read(File file) throws IOException 
  {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  private static int count(String text, String part) 
  {
    // Quoting makes the part literal, and limit -1 keeps trailing empty pieces so a match at the
    // end still counts: "abab" split on "b" gives "a","a","" and so 2.
    return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
  }

  /**
   * The application text is pasted right after "<application", so a non-empty value must start
   * with a space; package com.a is what dotted names resolve against.
   */
  private File manifest(String application, String activities) throws IOException 
  {
    return write("src/main/AndroidManifest.xml",
        "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.a\">\n"
        + "<uses-permission android:name=\"android.permission.INTERNET\"/>\n"
        + "<application" + application + ">\n" + activities + "\n</application>\n</manifest>\n");
  }

  private File activity(String path) throws IOException 
  {
    // The setContentView(1) line is the anchor the start call is expected to follow.
    return write(path, "class MainActivity {\n  void onCreate() {\n    setContentView(1);\n  }\n}\n");
  }

  @Test
  void startCreatesExtensionTaskAndHooksListedVariantsOnly() 
  {
    assertTrue(project.getExtensions().getByName("nv") instanceof NVPluginExtension);
    assertTrue(project.getTasks().getByName("nvIntegration") instanceof NvIntegrationTask);
    // These hand-made tasks take the place of the Android plugin's pre-build tasks; the assertions
    // expect the default variant list to hook debug but not release.
    project.getTasks().create("preDebugBuild");
    project.getTasks().create("preReleaseBuild");
    // A full evaluate needs Gradle's distribution; the listeners it calls are run directly.
    ProjectInternal internal = (ProjectInternal) project;
    // Fires the registered after-evaluate listeners, including the plugin's hook.
    internal.getProjectEvaluationBroadcaster().afterEvaluate(internal, internal.getState());

    assertTrue(project.getTasks().getByName("preDebugBuild").getDependsOn().contains(project.getTasks().getByName("nvIntegration")));
    assertTrue(project.getTasks().getByName("preReleaseBuild").getDependsOn().isEmpty());
  }

  @Test
  void manifestAndLauncherActivityAreIntegratedOnceOverReruns() throws IOException 
  {
    nv().authURL = "http://localhost:5077/auth";
    File manifest = manifest("", "<activity android:name=\".MainActivity\">" + LAUNCHER + "</activity>");
    File source = activity("src/main/java/com/a/MainActivity.java");
    run();
    // A second run must add nothing new, which the counts of one below check.
    run();

    String xml = read(manifest);
    for (String permission : new String[]{ "ACCESS_NETWORK_STATE", "ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION",
        "INTERNET", "ACCESS_WIFI_STATE", "READ_PHONE_STATE", "WAKE_LOCK", "RECEIVE_BOOT_COMPLETED" }) 
    {
      assertEquals(1, count(xml, "\"android.permission." + permission + "\""), permission);
    }
    assertEquals(1, count(xml, "android:name=\"com.dorrerio.nvcap.app.NvApplication\""));
    assertEquals(1, count(xml, "com.dorrerio.nvcap.service.NvBackGroundService"));
    assertEquals(1, count(xml, "com.dorrerio.nvcap.service.AndroidCrashService"));
    assertEquals(1, count(xml, "android:value=\"http://localhost:5077/auth\""));
    assertFalse(xml.contains("10.20.0.81"));

    String java = read(source);
    assertEquals(1, count(java, START));
    // The start call must land after setContentView, not before it.
    assertTrue(java.indexOf(START) > java.indexOf("setContentView(1);"));
  }

  @Test
  void ownApplicationClassIsKeptAndHandedOn() throws Exception 
  {
    File manifest = manifest(" android:name=\".App\"", "");
    run();

    assertFalse(read(manifest).contains("NvApplication"));
    // The field is private and static, so its value is read by reflection and stays set for later
    // tests in the same JVM.
    Field name = InstrumentProfileUtil.class.getDeclaredField("applicationClassName");
    name.setAccessible(true);
    // ".App" resolved against package com.a gives com.a.App.
    assertEquals("com.a.App", name.get(null));
  }

  @Test
  void launcherIsTheFirstActivityWithLauncherInItsFirstFilterAndFoundAsKotlin() throws IOException 
  {
    // Other's first intent filter is empty, so MainActivity is the first activity with the
    // launcher category in its first filter; Later comes after it.
    manifest("", "<activity android:name=\"com.a.Other\"><intent-filter/>" + LAUNCHER + "</activity>"
        + "<activity android:name=\".MainActivity\">" + LAUNCHER + "</activity>"
        + "<activity android:name=\".Later\">" + LAUNCHER + "</activity>");
    File other = activity("src/main/java/com/a/Other.kt");
    File later = activity("src/main/java/com/a/Later.kt");
    // This Kotlin source already holds a start call with other spacing.
    File source = write("src/main/java/com/a/MainActivity.kt", "fun onCreate() {\n  setContentView(1)\n  NvCap.start(this, \"\")\n}\n");
    run();

    // The old call is gone and START sits after setContentView, indented by two tabs; line
    // separators are normalised first.
    assertEquals("fun onCreate() {\n  setContentView(1)\n\t\t" + START + "\n}\n", read(source).replace(System.lineSeparator(), "\n"));
    assertFalse(read(other).contains(START));
    assertFalse(read(later).contains(START));
  }

  @Test
  void startActivityOverridesTheDetectedSource() throws IOException 
  {
    manifest("", "<activity android:name=\".MainActivity\">" + LAUNCHER + "</activity>");
    File detected = activity("src/main/java/com/a/MainActivity.java");
    File relative = activity("app/Start.java");
    // A relative path is resolved against the project directory; the absolute one below is used as
    // given.
    nv().startActivity = "app/Start.java";
    run();
    assertTrue(read(relative).contains(START));

    File absolute = activity("elsewhere/Start.java");
    nv().startActivity = absolute.getAbsolutePath();
    run();
    assertTrue(read(absolute).contains(START));
    assertFalse(read(detected).contains(START));
  }

  @Test
  void errorsArePrintedAndLeaveTheManifestAsItWas() throws IOException 
  {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Errors are printed rather than thrown, so output is captured to check them.
    System.setOut(new PrintStream(printed, true));
    try 
    {
      // With no manifest yet, the run prints a FileNotFoundException.
      run();
      assertTrue(printed.toString().contains("Error integrating NV tools: java.io.FileNotFoundException"));

      // This manifest has an activity but no launcher filter and no source file is written, so the
      // run fails after reading the manifest.
      File manifest = manifest("", "<activity android:name=\".MainActivity\"/>");
      String before = read(manifest);
      printed.reset();
      run();
      // Unchanged content shows the manifest is not written back when the run fails.
      assertEquals(before, read(manifest));
      assertTrue(printed.toString().contains("Error integrating NV tools: java.io.FileNotFoundException"));
    } 
    finally 
    {
      // Restoring System.out in finally keeps later tests' output from being captured.
      System.setOut(out);
    }
  }
}
