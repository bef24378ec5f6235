/*
 * Copies every .class entry of the jar named by the first argument into the folder named by the
 * second, keeping each entry's path. Each class passes through an ASM ClassRemapper that renames
 * every type reference under android/support/v4/app/ and leaves all other names unchanged. Entries
 * that are not classes are skipped, so resources are not copied.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/** Build step: copies Glide 3's classes to a class folder with android.support.v4.app renamed to androidx.fragment.app. */
public class GlideRemap {
  public static void main(String[] args) throws Exception {
    Path out = Path.of(args[1]);
    Remapper remapper = new Remapper() {
      @Override public String map(String name) {
        // Names arrive in internal slash form, and 23 is the length of the old prefix. For
        // example, "android/support/v4/app/Fragment" becomes "androidx/fragment/app/Fragment".
        return name.startsWith("android/support/v4/app/") ? "androidx/fragment/app/" + name.substring(23) : name;
      }
    };
    try (ZipFile jar = new ZipFile(args[0])) {
      for (ZipEntry entry : java.util.Collections.list(jar.entries())) {
        if (!entry.getName().endsWith(".class")) continue;
        try (InputStream in = jar.getInputStream(entry)) {
          // With flags 0 the writer computes no frames or stack sizes. It keeps the ones the
          // reader passes through, which the remapper only renames.
          ClassWriter writer = new ClassWriter(0);
          new ClassReader(in.readAllBytes()).accept(new ClassRemapper(writer, remapper), 0);
          Path target = out.resolve(entry.getName());
          // The output folder may not have the package directories yet. Directories that already
          // exist are left as they are.
          Files.createDirectories(target.getParent());
          Files.write(target, writer.toByteArray());
        }
      }
    }
  }
}
