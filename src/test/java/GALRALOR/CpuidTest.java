/*
 * Checks CPUID.init against the machine the test runs on. It sets the Robolectric ABI to match the
 * host, runs init, and compares core set 0 of SoC 0's dot-separated processor ID with
 * /proc/cpuinfo. It needs a Linux host.
 */
package GALRALOR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.robolectric.RuntimeEnvironment;
import com.nornetec.AppTestRunner;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

@RunWith(AppTestRunner.class)
@Config(application = android.app.Application.class)
public class CpuidTest {

  private static int firstValue(String cpuinfo, String label) {
    // Takes the first line starting with the label, then spaces, a colon and a value;
    // Integer.decode reads hex and decimal, so "CPU part : 0xd05" gives 3333, and a missing label
    // gives -1.
    Matcher m = Pattern.compile("^" + label + "\\s*:\\s*(\\S+)", Pattern.MULTILINE).matcher(cpuinfo);
    return m.find() ? Integer.decode(m.group(1)) : -1;
  }

  /** init() reads the host's /proc/cpuinfo (and, on x86, the CPUID instruction) into core set 0's identity. */
  @Test
  public void initIdentifiesTheHostCpu() throws Exception {
    String cpuinfo = new String(Files.readAllBytes(Paths.get("/proc/cpuinfo")));
    boolean x86 = System.getProperty("os.arch").matches("x86.*|amd64|i.86");
    ShadowBuild.setSupportedAbis(new String[] {x86 ? "x86_64" : "arm64-v8a"});

    CPUID cpuid = CPUID.getInstance();
    cpuid.init(RuntimeEnvironment.getApplication());
    CoreSet set = cpuid.socinfos.GetSoc(0).m_CoreSet_0;
    String[] id = set.szGetProcessorID().split("\\.");

    if (x86) {
      // family.model.stepping from CPUID leaf 1: model and stepping as the kernel reports them
      assertEquals(Integer.toHexString(firstValue(cpuinfo, "model")), id[1]);
      assertEquals(Integer.toHexString(firstValue(cpuinfo, "stepping")), id[2]);
    } else {
      // implementer.variant.architecture.part.revision, and a name resolved from them
      assertEquals(Integer.toHexString(firstValue(cpuinfo, "CPU implementer")), id[0]);
      assertEquals(Integer.toHexString(firstValue(cpuinfo, "CPU part")), id[3]);
      assertFalse(set.m_szName.isEmpty());
    }
  }
}
