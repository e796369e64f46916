package com.draberia.jdbc.conn;

/**
 * Supplies the JDBC connections of a store; the library's caller makes it and hands it in.
 */
public interface ConnectionFactory {
}
