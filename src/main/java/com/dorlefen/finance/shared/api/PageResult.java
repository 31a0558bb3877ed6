/*
 * Holds one page of items with its paging numbers; meta() derives the page count.
 */
package com.dorlefen.finance.shared.api;

import java.util.List;
import java.util.Map;

public record PageResult<T>(List<T> items, long totalElements, int page, int size) {

  public Map<String, Object> meta() {
    // Ceiling division: 45 elements at size 20 gives (45+19)/20 = 3 pages, and zero elements gives
    // 0.
    long totalPages = totalElements == 0 ? 0 : (totalElements + size - 1) / size;
    return Map.of(
        "page", page,
        "size", size,
        "totalElements", totalElements,
        "totalPages", totalPages);
  }
}
