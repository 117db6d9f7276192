package com.meldetro.utils.datasource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Random;

public class CsvUtils {
    /**
     * Returns a random record, or null for a missing or empty file or on any error. The first
     * record is never returned, so it acts as a header. A record that follows a long record is
     * more likely to be picked.
     */
    public static String getRandomLine(String csvFilePath) {
        RandomAccessFile file = null;
        String selectedRecord = null;

        try {
            File csvFile = new File(csvFilePath);

            if (!csvFile.exists() || csvFile.length() == 0) {
                return null;
            }

            long fileSize = csvFile.length();
            file = new RandomAccessFile(csvFile, "r");

            // The pointer is 0 right after opening, so startPos is 0 and adjustedDataSize equals
            // fileSize.
            long startPos = file.getFilePointer();
            long endPos = fileSize;
            long adjustedDataSize = endPos - startPos;

            if(adjustedDataSize <= 0){
                return null;
            }

            Random random = new Random();

            // Seek to a random position
            long randomPosition = startPos + (Math.abs(random.nextLong()) % adjustedDataSize);

            // Whole records are skipped from the top up to the random position, so reading resumes
            // on a record boundary even inside a quoted field that spans lines. If the position is
            // exactly a record start, that whole record is skipped too.
            file.seek(startPos);
            while (file.getFilePointer() <= randomPosition && readCompleteCsvLine(file) != null) {
            }

            selectedRecord = readCompleteCsvLine(file);

            // Happens when the seek falls in the last line. The fallback rereads from the top,
            // skipping the first line, which yields the second record.
            if (selectedRecord == null || selectedRecord.trim().isEmpty()) {
                file.seek(startPos);
                file.readLine(); // Skip
                selectedRecord = readCompleteCsvLine(file);
            }

            if (selectedRecord != null) {
                selectedRecord = escapeCsvLineForJava(selectedRecord);
            }

        } catch (Exception e) {
            selectedRecord = null;
            e.printStackTrace();
        } finally {
            if (file != null) {
                try { file.close(); } catch (Exception ignored) {}
            }
        }

        return selectedRecord;
    }


    /**
     * Joins physical lines until the double quotes balance. A doubled quote inside a field adds
     * two and keeps the count even. End of file before balance returns null.
     */
    private static String readCompleteCsvLine(RandomAccessFile file) throws IOException {
        StringBuilder fullRecord = new StringBuilder();
        String currentLine;

        while (true) {
            currentLine = readUtf8Line(file);
            if (currentLine == null) {
                return null;
            }

            if (fullRecord.length() > 0) {
                fullRecord.append("\n");
            }
            fullRecord.append(currentLine);

            String combinedRecord = fullRecord.toString();
            int quoteCount = countChar(combinedRecord, '"');

            // An odd quote count means a quoted field continues on the next line
            if (quoteCount % 2 == 0) {
                break;
            }
        }

        return fullRecord.toString();
    }
    /**
     * Reads raw bytes up to '\n' and decodes them as UTF-8, so multibyte characters stay intact. A
     * '\r' is kept. A blank line gives "", and null is returned only at end of file with no bytes
     * read.
     */
    private static String readUtf8Line(RandomAccessFile file) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int b;

        while ((b = file.read()) != -1) {
            if (b == '\n') {
                break;
            }
            baos.write(b);
        }

        if (baos.size() == 0 && b == -1) {
            return null;
        }

        return new String(baos.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int countChar(String str, char target) {
        int count = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == target) {
                count++;
            }
        }
        return count;
    }
    /**
     * For example it's becomes it\'s.
     */
    private static String escapeCsvLineForJava(String csvLine) {
        // Escape only single quotes, preserve JSON braces and brackets
        return csvLine.replace("'", "\\'");
    }

}
