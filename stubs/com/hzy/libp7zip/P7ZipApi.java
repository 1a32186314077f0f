// Stand-in for libp7zip (p7zip's 7z command, served only as an Android native library): runs the
// "7z x" commands the app builds, extracting with commons-compress. Exit codes follow 7z's:
// 0 success, 2 fatal error, 7 command line error.
package com.hzy.libp7zip;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class P7ZipApi {
    private static final Pattern TOKEN = Pattern.compile("'([^']*)'|(\\S+)");

    /**
     * A fixed string, unlike the real library, which returns its p7zip banner.
     */
    public static String get7zVersionInfo() {
        return "7-Zip stand-in (commons-compress)";
    }

    public static int executeCommand(String command) {
        List<String> args = new ArrayList<>();
        Matcher m = TOKEN.matcher(command);
        while (m.find()) args.add(m.group(1) != null ? m.group(1) : m.group(2));
        // Only the x command is accepted; 7z's other commands, such as a, e, l or t, give exit
        // code 7 here.
        if (args.size() < 3 || !args.get(0).equals("7z") || !args.get(1).equals("x")) return 7;
        String archive = args.get(2);
        String outDir = null;
        List<String> names = new ArrayList<>();
        for (String arg : args.subList(3, args.size())) {
            if (arg.startsWith("-o")) outDir = arg.substring(2);
            else if (arg.startsWith("/")) names.add(arg.substring(1));
            else if (!arg.equals("-aoa")) return 7;
        }
        if (outDir == null) return 7;
        File dest = new File(outDir);
        try (SevenZFile sevenZ = SevenZFile.builder().setFile(new File(archive)).get()) {
            SevenZArchiveEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = sevenZ.getNextEntry()) != null) {
                if (!names.isEmpty() && !names.contains(entry.getName())) continue;
                File target = new File(dest, entry.getName());
                if (!target.getCanonicalPath().startsWith(dest.getCanonicalPath())) return 2;
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    int n;
                    while ((n = sevenZ.read(buffer)) > 0) out.write(buffer, 0, n);
                }
            }
            return 0;
        } catch (IOException e) {
            return 2;
        }
    }
}
