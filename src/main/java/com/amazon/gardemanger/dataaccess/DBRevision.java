/*
 * Packs a database version int with the schema revision in the upper 16 bits and the domain
 * revision in the lower 16. buildRevision encodes the two parts, and the constructor decodes them
 * so that upgrade code can compare each part separately.
 */
package com.amazon.gardemanger.dataaccess;

import android.util.Log;

class DBRevision {
    private static final int LOW_BIT_MASK = 0xFFFF;
    private static final int SCHEMA_BIT_SHIFT = 0x0010;
    private final int schemaRevision;
    private final int domainRevision;


    public DBRevision(int databaseVersion) {
        schemaRevision = (databaseVersion >> SCHEMA_BIT_SHIFT) & LOW_BIT_MASK;
        domainRevision = databaseVersion & LOW_BIT_MASK;
    }

    public int getSchemaRevision() {
        return this.schemaRevision;
    }

    public int getDomainRevision() {
        return this.domainRevision;
    }

    public static int buildRevision(int schemaRevision, int domainRevision) {
        Log.d("DBRevision", "schemaRevision: " + schemaRevision);
        Log.d("DBRevision", "domainRevision: " + domainRevision);
        // Example: buildRevision(4, 2) is 4<<16 + 2 = 262146, and new DBRevision(262146) gives
        // schema 4 and domain 2. A domain value above 0xFFFF would spill into the schema bits.
        int version = (schemaRevision << SCHEMA_BIT_SHIFT) + domainRevision;
        Log.d("DBRevision", "version: " + version);
        return version;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("{ SchemaRevision:").append(schemaRevision);
        sb.append(", DomainRevision:").append(domainRevision);
        sb.append("}");
        return sb.toString();
    }
}
