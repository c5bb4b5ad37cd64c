/*
 * An annotation processor that warns when an annotated element has passed the expiry date written
 * in its annotation. getSupportedAnnotationTypes scans a jar at a relative path for classes under
 * the annotation package and claims their names. process then reads message, developerName,
 * expiryDate and dateFormatter from each found annotation by reflection. It parses the date with
 * the given pattern and issues a compiler warning once that day has ended, or an error if parsing
 * or reflection fails.
 */
package com.pelvevan.processor;

import java.lang.annotation.Annotation;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;

@SupportedSourceVersion(SourceVersion.RELEASE_8)
public class Processor extends AbstractProcessor {

    private static final String ANNO_PACKAGE = "com.pelvevan.processor.annotation";
    /**
     * Resolved against the compiler's working directory; if the jar cannot be opened, find throws
     * and the processor claims no annotation types.
     */
    private static final String JAR_PATH = "../intl_lib/codeprocessor.jar";

    @SuppressWarnings("unchecked")
    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        Class<?>[] noparams = new Class[0];
        // The final round carries no new elements, so nothing is checked then.
        if (!roundEnv.processingOver()) {
            for (TypeElement te : annotations) {
                Set<? extends Element> elts = roundEnv.getElementsAnnotatedWith(te);
                for (Element elt : elts) {
                    try {
                        // Annotation attributes are read reflectively, as the annotation types are only known at runtime
                        Annotation anno = elt.getAnnotation((Class<? extends Annotation>) Class.forName(processingEnv.getElementUtils().getBinaryName(te).toString()));
                        // Each attribute must be a no-argument method returning String; a missing
                        // method or a wrong type throws and falls to the outer catch.
                        String message = (String) anno.getClass().getDeclaredMethod("message", noparams).invoke(anno, (Object[]) null);
                        String developerName = (String) anno.getClass().getDeclaredMethod("developerName", noparams).invoke(anno, (Object[]) null);
                        String expiryDateStr = (String) anno.getClass().getDeclaredMethod("expiryDate", noparams).invoke(anno, (Object[]) null);
                        String dateFormatStr = (String) anno.getClass().getDeclaredMethod("dateFormatter", noparams).invoke(anno, (Object[]) null);

                        // An invalid pattern throws IllegalArgumentException here, which the outer
                        // catch reports rather than the date-format branch.
                        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(dateFormatStr);
                        try {
                            // Expires at the end of the given day
                            LocalDateTime expiryDate = LocalDate.parse(expiryDateStr, dateFormatter).atTime(23, 59, 59);
                            // isAfter is strict, so the warning first appears one second after
                            // 23:59:59 on the expiry day, and each later compile repeats it.
                            if (LocalDateTime.now().isAfter(expiryDate)) {
                                processingEnv.getMessager().printMessage(Diagnostic.Kind.WARNING,
                                        String.format("%s - %s - %s", message, developerName, elt),
                                        elt);
                            }
                        } catch (DateTimeParseException e) {
                            processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR,
                                    String.format("Date format error for annotation %s. Correct format is  %s", anno, dateFormatter),
                                    elt);
                        }
                    } catch (Exception e) {
                        // No element is passed, so this error has no source position, and
                        // processing moves on to the next element.
                        processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR,
                                String.format("Error in codeprocessor %s",  e.getMessage()));
                    }
                }
            }
        }
        // Returning true claims these annotations, so later processors are not offered them.
        return true;
    }

    public static String[] find(String scannedPackage) throws Exception {
        String scannedPath = scannedPackage.replace('.', '/');
        List<String> classes = new ArrayList<>();
        JarFile jarFile = null;
        try {
            jarFile = new JarFile(JAR_PATH);
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String entryName = entry.getName();
                // Subpackage entries also match; the length check drops the bare directory entry,
                // e.g. "com/pelvevan/processor/annotation/Foo.class" passes and becomes
                // "com.pelvevan.processor.annotation.Foo".
                if (entryName.startsWith(scannedPath) && (entryName.length() > (scannedPath.length() + "/".length())) && entryName.endsWith(".class")) {
                    String className = entryName.replace('/', '.').replace('\\', '.').replace(".class", "");
                    classes.add(className);
                }
            }
        } finally {
            // Runs even when opening or enumeration fails, so the jar handle is not left open.
            if (jarFile != null) {
                jarFile.close();
            }
        }
        return classes.toArray(new String[classes.size()]);
    }

    @Override
    public Set<String> getSupportedAnnotationTypes() {
        try {
            // Supported types are the annotation classes packaged in the processor jar
            String classes[] = find(ANNO_PACKAGE);
            // An empty scan falls through to the same empty set as a failure.
            if (classes.length > 0)
                return arrayToSet(classes);
        } catch (Exception ignored) {

        }
        return Collections.emptySet();
    }

    /**
     * Duplicate names collapse, and the returned set rejects changes.
     */
    private static Set<String> arrayToSet(String[] array) {
        assert array != null;
        Set<String> set = new HashSet<String>(array.length);
        for (String s : array) set.add(s);
        return Collections.unmodifiableSet(set);
    }

}
