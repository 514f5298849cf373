/*
 * Loads a whole data file into memory as rows. It either parses it as CSV or treats each line as a
 * single-column row. The first row becomes the headers, and each row is served as a map from
 * header to value, by index or at random.
 */
package com.landelix.agent.api;

import au.com.bytecode.opencsv.CSVReader;

import com.landelix.api.CSVTable;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class CSVTableImpl implements CSVTable {
    private List<String[]> list;
    private String[] headers;
    private Random r = new Random();

    CSVTableImpl(String path, boolean singleCol) throws IOException {
        FileReader reader = new FileReader(path);
        try {
            if (singleCol) {
                list = new ArrayList<String[]>();
                BufferedReader br = new BufferedReader(reader);
                String line;
                while ((line = br.readLine()) != null) {
                    list.add(new String[] {line});
                }
            }
            else {
                // The separator is a comma and the quote character is a double quote.
                CSVReader csvReader = new CSVReader(reader, ',', '"');
                list = csvReader.readAll();
            }
        } finally {
            reader.close();
        }
        // The header row is taken out of the list, so size counts only data rows and index 0 is
        // the first data row. An empty file makes remove(0) throw IndexOutOfBoundsException.
        headers = list.remove(0);
    }

    public int size() {
        return list.size();
    }

    public Map<String, String> random() {
        // A file with headers but no data rows makes nextInt(0) throw IllegalArgumentException.
        return get(r.nextInt(list.size()));
    }

    public Map<String, String> get(int i) {
        String[] values = list.get(i);
        Map<String, String> map = new HashMap<String, String>();
        // The loop follows the header count. A row shorter than the headers throws
        // ArrayIndexOutOfBoundsException, extra values are ignored, and with duplicate headers the
        // later column wins.
        for (int j = 0; j < headers.length; j++) {
            String header = headers[j];
            String value = values[j];
            map.put(header, value);
        }
        return map;
    }
}
