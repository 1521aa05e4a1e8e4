package telrevex.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Outils de copie et de suppression de répertoires.
 */
public class Utils {

	/**
	 * Copie le contenu d'un répertoire dans un autre, récursivement. Le répertoire cible et ses
	 * sous-répertoires sont créés, les fichiers déjà présents remplacés.
	 * @param source répertoire à copier, qui doit exister.
	 * @param target répertoire qui reçoit la copie.
	 */
	public static void copyFolder(File source, File target) throws IOException {
		Path from = source.toPath();
		Path to = target.toPath();
		List<Path> paths;
		try (Stream<Path> walk = Files.walk(from)) {
			paths = walk.collect(Collectors.toList());
		}
		for (Path p : paths) {
			Path dest = to.resolve(from.relativize(p).toString());
			if (Files.isDirectory(p)) {
				Files.createDirectories(dest);
			} else {
				Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/**
	 * Supprime un répertoire et tout ce qu'il contient.
	 * @param folder répertoire à supprimer.
	 */
	public static void delete(Path folder) throws IOException {
		List<Path> paths;
		try (Stream<Path> walk = Files.walk(folder)) {
			paths = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
		}
		for (Path p : paths) {
			Files.delete(p);
		}
	}
}
