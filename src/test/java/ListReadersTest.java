/*
 * Unit tests for the two CSV readers, Main.readingActivitiesLists and parseXML.readSubjectsCSV, on
 * small files written to a temporary folder.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ListReadersTest {
    @TempDir
    Path dir;

    @Test
    void activitiesListSkipsHeaderKeepsFileOrderAndTakesTheLastPackage() throws Exception {
        Path csv = dir.resolve("activities.csv");
        // .Main appears twice: the map keeps its first position but the later package com.c, and
        // the header row gives no entry.
        Files.writeString(csv, "activity,package\n.Main, com.a\n.Settings,com.b\n.Main,com.c\n.About,com.d\n");

        LinkedHashMap<String, String> activities = Main.readingActivitiesLists(csv.toString());

        assertEquals(Arrays.asList(".Main", ".Settings", ".About"), new ArrayList<>(activities.keySet()));
        assertEquals(Arrays.asList("com.c", "com.b", "com.d"), new ArrayList<>(activities.values()));
    }

    @Test
    void subjectsCsvMatchesIdWithoutCaseAndGivesNullWhenAbsent() throws Exception {
        Path csv = dir.resolve("subjects.csv");
        // S2 against s2 checks case-insensitive id matching; the spaces around other.apk and .Home
        // must be trimmed in the result.
        Files.writeString(csv, "id,apk,activity\nS1,notes.apk,.Main\ns2, other.apk , .Home\n");

        assertArrayEquals(new String[] {"other.apk", ".Home"}, parseXML.readSubjectsCSV(csv.toString(), "S2"));
        assertNull(parseXML.readSubjectsCSV(csv.toString(), "S3"));
    }
}
