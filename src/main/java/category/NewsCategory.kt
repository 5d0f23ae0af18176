package category

// A news category: its tab name, its list id on the site and its icon key.
data class NewsCategory(val name: String, val id: Int, val key: String)
