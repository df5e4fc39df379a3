package com.quatator.turnstile;

/**
 * List of constants used across snippet classes. Only constants should be added.
 *
 *
 */
public interface ISnippetConstants {

    // Snippet
    String SNIPPET = "snippet";
    String SNIPPET_ID = "snippet.@id";
    String SNIPPET_COORDS = "snippet.coordinates";
    String SNIPPET_COORDS_TYPE = "snippet.coordinates.@type";
    String SNIPPET_CONF_SCORE = "snippet.confidencescore";
    String PAGES_TOPROCESS = "pagesToProcess";

    // Paths used to find the file and page of a Snippet
    String FILE_NAME = "pagesToProcess@fileName";
    String SNIPPET_FILENAME = "snippet.fileName";
    String SNIPPET_PAGENUM = "snippet.pageNum";

}
