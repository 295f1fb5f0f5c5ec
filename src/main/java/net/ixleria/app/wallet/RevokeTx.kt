package net.ixleria.app.wallet

import android.util.Base64

object RevokeTx {

  fun build(owner: String, tokenAccount: String, tokenProgram: String, blockhash: String): String {
    val ownerPk = pubkey(owner)
    val accountPk = pubkey(tokenAccount)
    val program = pubkey(tokenProgram)
    val hash = pubkey(blockhash)

    val message = ArrayList<Byte>()
    message.add(1)                       // required signatures
    message.add(0)                       // readonly signed accounts
    message.add(1)                       // readonly unsigned accounts
    message.add(3)                       // account count
    message.addAll(ownerPk.toList())     // 0: owner (signer, writable — pays the fee)
    message.addAll(accountPk.toList())   // 1: token account (writable)
    message.addAll(program.toList())     // 2: token program (readonly)
    message.addAll(hash.toList())        // recent blockhash
    message.add(1)                       // one instruction
    message.add(2)                       // program id index
    message.add(2)                       // 2 account indices
    message.add(1)                       // token account
    message.add(0)                       // owner
    message.add(1)                       // data length
    message.add(5)                       // Revoke = 5

    val tx = ArrayList<Byte>()
    tx.add(1)                            // one signature
    repeat(64) { tx.add(0) }             // empty signature placeholder
    tx.addAll(message)

    return Base64.encodeToString(tx.toByteArray(), Base64.NO_WRAP)
  }

  private fun pubkey(s: String): ByteArray {
    val b = Base58.decode(s)
    return when {
      b.size == 32 -> b
      b.size > 32 -> b.copyOfRange(b.size - 32, b.size)
      else -> ByteArray(32 - b.size) + b
    }
  }
}
