/*
 * Stand-in for the maker's absent framework class com.tmed.cfg.DataSourceCfgs: the configured
 * database data sources; DataSourceCfg is one of them (a name and its JDBC URL).
 */
package com.tmed.cfg;

public class DataSourceCfgs {

    public static class DataSourceCfg {

        private final String name;
        private final String jdbcUrl;

        public DataSourceCfg(String name, String jdbcUrl) {
            this.name = name;
            this.jdbcUrl = jdbcUrl;
        }

        @Override
        public String toString() {
            return name + " (" + jdbcUrl + ")";
        }
    }
}
