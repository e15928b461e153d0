/*
 * Holds a method's variable table, made of its locals and arguments as LocalVariableInfo entries
 * plus the argument count, and stores it as text. The text is a header line "count,argCount"
 * followed by one line per variable written by LocalVariableInfo.writeTo. read consumes exactly
 * the lines writeTo produced, in the same order. getVariable offers lookup by local index through
 * a map built on first use.
 */
package com.zalvolin.debug.compiler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents the variable table of a method. This is a list of {@link LocalVariableInfo}
 * instances that contain the variable's debug information.
 */
public final class VariableTable {

    /**
     * The variables, which includes both local variables and method arguments.
     */
    final List variables = new ArrayList();
    
    /**
     * The number of method arguments.
     */
    int argCount;
    
    // Used to map variables by index
    private Map variablesByIndex;
    
    /**
     * Gets the underlying list of variables.
     */
    public final List<LocalVariableInfo> getVariables() {
        return variables;
    }
    
    /**
     * Returns the number of method arguments in the variable table.
     */
    private int getArgCount() {
        return argCount;
    }
    
    /**
     * Returns the {@link LocalVariableInfo} for the specified index, if any, or
     * {@code null}.
     * 
     * @param index the index
     * @return a {@link LocalVariableInfo} for the index or {@code null} if no such
     * variable exists
     */
    public final LocalVariableInfo getVariable(int index) {
        // The index map is built only once, on the first lookup, so variables added to the list
        // afterwards are never found and the list must be complete before this is called. If two
        // entries share an index, the later one in the list wins because put replaces the earlier
        // value.
        if (variablesByIndex == null) {
            variablesByIndex = new HashMap();
            for (LocalVariableInfo lv : (List<LocalVariableInfo>) variables) {
                variablesByIndex.put(lv.getIndex(), lv);
            }
        }
        // The int argument is boxed to Integer to match the stored keys, and an unknown index
        // gives null.
        return (LocalVariableInfo) variablesByIndex.get(index);
    }
    
    /**
     * Writes the variable table to a {@link Writer}.
     * 
     * @param writer the {@link Writer}
     */
    public final void writeTo(Writer writer) {
        try {
            // read uses this count to decide how many following lines to consume, so it must equal
            // the number of lines written below. For example, three variables with two arguments
            // give "3,2" and then three variable lines.
            writer.write(variables.size() + "," + argCount + "\n");
            for (LocalVariableInfo var : (List<LocalVariableInfo>) variables) {
                var.writeTo(writer);
            }
        } catch (IOException e) {
            throw rethrow(e);
        }
    }
    
    /**
     * Reads a variable table from a {@link BufferedReader}.
     * 
     * @param reader the {@link BufferedReader}
     * @return a new {@link VariableTable} that contains all variables found in the
     * variable table as well as the number of method arguments
     */
    public static VariableTable read(BufferedReader reader) {
        try {
            String line = reader.readLine();
            String[] params = line.split(",");
            // A missing header makes line null and split throws NullPointerException. A header
            // with fewer than two fields throws ArrayIndexOutOfBoundsException.
            int n = Integer.parseInt(params[0]);
            int argCount = Integer.parseInt(params[1]);
            
            VariableTable result = new VariableTable();
            result.argCount = argCount;
            
            // Reads exactly n variable lines, leaving the reader just after this table so further
            // data can follow it.
            for (int i = 0; i < n; i++) {
                result.variables.add(LocalVariableInfo.read(reader));
            }
            
            return result;
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + argCount;
        result = prime * result + variables.hashCode();
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        VariableTable other = (VariableTable) obj;
        if (argCount != other.argCount) {
            return false;
        }
        // List equality compares entries pairwise in order, so the same variables in a different
        // order make two tables unequal.
        if (!variables.equals(other.variables)) {
            return false;
        }
        return true;
    }
    
    @Override
    public final String toString() {
        return "VariableTable [variables=" + variables + ", argCount=" + argCount + "]";
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
