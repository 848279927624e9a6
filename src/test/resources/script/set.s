set G 7
