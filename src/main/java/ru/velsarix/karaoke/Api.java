/*
 * Concrete API class that inherits all JSON loading and parsing from ApiBase unchanged.
 */
package ru.velsarix.karaoke;

public class Api extends ApiBase {

}
