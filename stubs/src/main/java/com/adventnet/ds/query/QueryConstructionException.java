// Stand-in for the application framework's query error.
package com.adventnet.ds.query;

public class QueryConstructionException extends Exception {
}
