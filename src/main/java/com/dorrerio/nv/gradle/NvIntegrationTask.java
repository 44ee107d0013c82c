/*
 * Adds monitoring setup to an Android module by editing its `src/main/AndroidManifest.xml` and its
 * launcher activity source in place. The manifest is parsed once with DOM to decide what is
 * missing, but all edits are plain string replacements on the raw file text, so every check sees
 * the original manifest, not earlier edits. `pkgName` is shared state: `extractPackageName` sets
 * it, and both the application-class handling and the activity path lookup use it afterwards. The
 * activity source is rewritten before the manifest is written, so a failure there leaves the
 * manifest unchanged.
 */
package com.dorrerio.nv.gradle;

import com.dorrerio.nv.profile.InstrumentProfileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class NvIntegrationTask extends DefaultTask 
{
  private NVPluginExtension extension;
  private String pkgName = "";

  @TaskAction
  public void integrate() 
  {
    // Looked up lazily on first run; `findByType` yields null if the extension was never
    // registered.
    if (extension == null)
      extension = getProject().getExtensions().findByType(NVPluginExtension.class);

    try 
    {
      String manifestPath = getManifestFilePath();
      Document doc = parseXmlDocument(manifestPath);

      extractPackageName(doc);
      String updatedManifestContent = updateManifestContent(doc, manifestPath);

      // An empty package means the source edit is skipped, because relative activity names could
      // not be resolved.
      if (!pkgName.isEmpty()) 
      {
        String launchActivityPath = findLaunchActivityPath(doc);
        handleNvCapStartApi(launchActivityPath);
      }

      // Written last, so any earlier exception leaves the manifest file untouched.
      writeToFile(manifestPath, updatedManifestContent);
    } 
    catch (ParserConfigurationException | SAXException | IOException e) {
      // Errors are only printed; the task itself does not fail the build.
      System.out.println("Error integrating NV tools: " + e);
    }
  }

  private String getManifestFilePath() 
  {
    File projectDir = getProject().getProjectDir();
    File manifestPath = new File(projectDir, "src/main/AndroidManifest.xml");

    String manifestPathStr = manifestPath.getAbsolutePath();
    System.out.println("NVLog: AndroidManifest.xml path: " + manifestPathStr);
    return manifestPathStr;
  }

  private String readFileContent(String filePath) throws IOException 
  {
    StringBuilder contentBuilder = new StringBuilder();
    try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) 
    {
      String line;
      while ((line = reader.readLine()) != null) 
      {
        // Every line ends with the platform separator, so the written file may change its line
        // endings.
        contentBuilder.append(line).append(System.lineSeparator());
      }
    }
    return contentBuilder.toString();
  }

  private Document parseXmlDocument(String filePath) throws ParserConfigurationException, SAXException, IOException 
  {
    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
    // Do not resolve external entities or DTDs
    dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    dbFactory.setExpandEntityReferences(false);
    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
    return dBuilder.parse(new File(filePath));
  }

  private void extractPackageName(Document doc) 
  {
    // `item(0)` is null when there is no manifest element, which the check below handles.
    Element manifestElement = (Element) doc.getElementsByTagName("manifest").item(0);
    if (manifestElement != null) 
    {
      // `getAttribute` returns an empty string when the attribute is absent, which keeps the
      // source step disabled.
      pkgName = manifestElement.getAttribute("package");
    }
  }

  private String updateManifestContent(Document doc, String manifestPath) throws IOException 
  {
    String xmlContent = readFileContent(manifestPath);
    xmlContent = handlePermissions(doc, xmlContent);
    xmlContent = handleApplicationTag(doc, xmlContent);
    xmlContent = handleMetaDataTag(doc, xmlContent);
    return xmlContent;
  }

  private String handlePermissions(Document doc, String xmlContent) 
  {
    String[] requiredPermissions = {
      "ACCESS_NETWORK_STATE", "ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION", "INTERNET",
      "ACCESS_WIFI_STATE", "READ_PHONE_STATE", "WAKE_LOCK", "RECEIVE_BOOT_COMPLETED"
    };

    NodeList appPermissions = doc.getElementsByTagName("uses-permission");

    // Each missing permission is inserted directly before `<application`, so later insertions
    // stack after earlier ones. For example, if INTERNET and WAKE_LOCK are both missing, the
    // INTERNET line appears first, then the WAKE_LOCK line, then the tag.
    for (String permission : requiredPermissions) 
    {
      boolean permissionExists = false;
      for (int j = 0; j < appPermissions.getLength(); j++) 
      {
        Element permElement = (Element) appPermissions.item(j);
        // The factory is not namespace-aware, so the literal qualified name `android:name` is
        // matched, including its prefix.
        if (permElement.hasAttribute("android:name") && 
            permElement.getAttribute("android:name").equals("android.permission." + permission)) 
        {
          permissionExists = true;
          break;
        }
      }
      if (!permissionExists) 
      {
        System.out.println("Adding permission - " + permission);
        xmlContent = xmlContent.replace("<application", 
                "\t<uses-permission android:name=\"android.permission." + permission + "\"/>\n" + "<application");
      }
    }
    return xmlContent;
  }

  private String handleApplicationTag(Document doc, String xmlContent) 
  {
    NodeList tags = doc.getElementsByTagName("application");
    if (tags.getLength() > 0) 
    {
      Element application = (Element) tags.item(0);
      if (!application.hasAttribute("android:name")) 
      {
        // The attribute is inserted right after the opening tag name, ahead of any existing
        // attributes.
        xmlContent = xmlContent.replace("<application", 
                "<application \n" + "\t\tandroid:name=\"com.dorrerio.nvcap.app.NvApplication\"");
      } 
      else 
      {
        String appName = application.getAttribute("android:name");
        if (!appName.contains("NvApplication")) 
        {
          // Relative names such as `.App` in package `a.b` become `a.b.App` before being handed to
          // the profile utility.
          appName = appName.startsWith(".") ? pkgName + appName : appName;
          InstrumentProfileUtil.setApplicationClassName(appName);
        }
      }
    }
    return xmlContent;
  }

  private String handleMetaDataTag(Document doc, String xmlContent) 
  {
    NodeList tags = doc.getElementsByTagName("meta-data");
    boolean metaDataExists = false;

    // The `nvAuthUrl` entry is the only marker checked; if present, the two services are assumed
    // to be present too and are not added.
    for (int j = 0; j < tags.getLength(); j++) 
    {
      Element element = (Element) tags.item(j);
      if (element.hasAttribute("android:name") && 
          element.getAttribute("android:name").equals("nvAuthUrl")) 
      {
        metaDataExists = true;
        break;
      }
    }

    if (!metaDataExists) 
    {
      xmlContent = xmlContent.replace("</application>", 
              "\n\t\t<service android:name=\"com.dorrerio.nvcap.service.NvBackGroundService\" />\n" +
              "\t\t<service\n\t\t\tandroid:name=\"com.dorrerio.nvcap.service.AndroidCrashService\"\n\t\t\tandroid:exported=\"false\"\n\t\t\tandroid:process=\":servce\" />\n" +
              "\t\t<meta-data\n\t\t\tandroid:name=\"nvAuthUrl\"\n\t\t\tandroid:value=\"http://10.20.0.81:9014/rum/auth?op=accountAuth\" />\n" +
              "</application>");
    }

    // The default auth URL is replaced by the configured one
    return xmlContent.replace("http://10.20.0.81:9014/rum/auth?op=accountAuth", extension.authURL);
  }

  private String findLaunchActivityPath(Document doc) 
  {
    NodeList activities = doc.getElementsByTagName("activity");
    // Activities are scanned in document order and the first launcher match wins. Only the first
    // intent-filter of each activity is inspected.
    for (int j = 0; j < activities.getLength(); j++) 
    {
      Element activity = (Element) activities.item(j);
      String activityName = activity.getAttribute("android:name");

      NodeList intents = activity.getElementsByTagName("intent-filter");
      if (intents.getLength() > 0) 
      {
        NodeList categories = ((Element) intents.item(0)).getElementsByTagName("category");
        for (int k = 0; k < categories.getLength(); k++) 
        {
          Element category = (Element) categories.item(k);
          if (category.getAttribute("android:name").equals("android.intent.category.LAUNCHER")) 
          {
            return getActivityFilePath(activityName);
          }
        }
      }
    }
    // An empty result later makes the reader fail with an IOException, which `integrate` catches.
    return "";
  }

  private String getActivityFilePath(String activityName) 
  {
    File projectDir = getProject().getProjectDir();
    // For example, `.MainActivity` in package `a.b` is tried as
    // `src/main/java/a/b/MainActivity.java`, then with `.kt` and `.kts`.
    String className = activityName.startsWith(".") ? pkgName + activityName : activityName;
    String finalPath = "src/main/java/" + className.replace('.', '/');
    String[] sourceExtensions = { ".java", ".kt", ".kts" };
    
    for (String sourceExtension : sourceExtensions) 
    {
      File file = new File(projectDir, finalPath + sourceExtension);
      if (file.exists()) return file.getAbsolutePath();
    }
    return "";
  }

  private void handleNvCapStartApi(String launchActivityPath) throws IOException 
  {
    // A relative startActivity path resolves against the project directory.
    String path = (extension.startActivity == null || extension.startActivity.isEmpty()) 
            ? launchActivityPath : getProject().file(extension.startActivity).getAbsolutePath();

    System.out.println("NVLog: Launcher activity path: " + path);

    StringBuilder contentBuilder = new StringBuilder();
    // The whole file is buffered before writing because the same path is overwritten afterwards.
    try (BufferedReader reader = new BufferedReader(new FileReader(path))) 
    {
      String line;
      while ((line = reader.readLine()) != null) 
      {
        // Drop existing start calls and insert one after setContentView
        if (!line.contains("NvCap.start(")) 
        {
          // A line containing both a start call and `setContentView` is dropped entirely and gets
          // no new call. Otherwise each `setContentView` line gets exactly one call, so rerunning
          // the task does not duplicate calls.
          contentBuilder.append(line).append(System.lineSeparator());
          if (line.contains("setContentView")) 
          {
            contentBuilder.append("\t\tcom.nvcap.api.rum.NvCap.start(this,\"\");\n");
          }
        }
      }
    }
    writeToFile(path, contentBuilder.toString());
  }

  private void writeToFile(String filePath, String content) throws IOException 
  {
    // `FileWriter` truncates the file and uses the platform default charset.
    try (FileWriter writer = new FileWriter(filePath)) 
    {
      writer.write(content);
    }
  }
}
