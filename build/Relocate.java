// Build step: rewrites the class references in every .class file under a folder, in place.
// Arguments: the folder, then "from=to" pairs of internal-name prefixes (a/b/ = c/d/).
// The pom runs it on renderers 3.3.3, which is built on the support library's RecyclerView.
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

public class Relocate {
    public static void main(String[] args) throws Exception {
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                for (int i = 1; i < args.length; i++) {
                    String[] fromTo = args[i].split("=", 2);
                    if (name.startsWith(fromTo[0])) return fromTo[1] + name.substring(fromTo[0].length());
                }
                return name;
            }
        };
        List<Path> classes;
        try (Stream<Path> files = Files.walk(Paths.get(args[0]))) {
            classes = files.filter(f -> f.toString().endsWith(".class")).collect(Collectors.toList());
        }
        for (Path f : classes) {
            ClassWriter writer = new ClassWriter(0);
            new ClassReader(Files.readAllBytes(f)).accept(new ClassRemapper(writer, remapper), 0);
            Files.write(f, writer.toByteArray());
        }
    }
}
