/*
 * Chooses up to limit recent recipients and renders them as a JSON array. Counterparties from
 * transaction history come first, newest first, and address book entries fill any remaining
 * places.
 */
package net.ixleria.app.wallet

import org.json.JSONObject

object Recents {

  data class Person(val name: String, val address: String, val source: String)

  fun pick(
    history: List<TxEntry>,
    book: List<Pair<String, String>>,
    limit: Int = 5,
  ): List<Person> {
    /**
     * Maps each address to its name; if an address appears twice in the book, the last name wins.
     */
    val names = book.associate { it.second to it.first }
    val out = linkedMapOf<String, Person>()

    for (h in history.sortedByDescending { it.time }) {
      val address = h.counterparty.trim()
      // Addresses shorter than 32 characters are skipped, as are addresses already chosen; the
      // linked map keeps insertion order.
      if (address.length < 32 || address in out) continue

      out[address] = Person(names[address].orEmpty(), address, "history")
      if (out.size >= limit) return out.values.toList()
    }

    for ((name, address) in book) {
      if (address.length < 32 || address in out) continue

      out[address] = Person(name, address, "book")
      if (out.size >= limit) return out.values.toList()
    }

    return out.values.toList()
  }

  fun json(people: List<Person>): String = people.joinToString(prefix = "[", postfix = "]") { p ->
    val a = JSONObject.quote(p.name.replace("\"", ""))
    val b = JSONObject.quote(p.address.replace("\"", ""))
    val c = JSONObject.quote(p.source.replace("\"", ""))
    "{\"name\":$a,\"address\":$b,\"source\":$c}"
  }
}
