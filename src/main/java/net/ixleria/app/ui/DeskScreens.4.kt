package net.ixleria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.ixleria.app.wallet.Contact

// Contacts screen: lists saved contacts and provides a form to add one.
@Composable
fun ContactsBody(contacts: List<Contact>, onSave: (Contact) -> Unit, onDelete: (String) -> Unit, onBack: () -> Unit, onSend: (String) -> Unit = {}) {
    var name by remember { mutableStateOf("") }; var address by remember { mutableStateOf("") }; var handle by remember { mutableStateOf("") }
    DeskPage("Contacts", onBack) {
        // Send and Delete pass the contact's address, not its name. The "@" is added back only for
        // display, when the handle is non-blank.
        contacts.forEach { contact -> Column(Modifier.fillMaxWidth().padding(top = 8.dp).clip(RoundedCornerShape(16.dp)).background(panel).padding(12.dp)) { Text(contact.name, color = paper, fontWeight = FontWeight.Bold); Text(contact.address, color = muted, fontSize = 13.sp); if (contact.handle.isNotBlank()) Text("@${contact.handle}", color = brass, fontSize = 13.sp); Row { TextButton({ onSend(contact.address) }) { Text("Send") }; TextButton({ onDelete(contact.address) }) { Text("Delete") } } } }
        Field(name, { name = it }, "Name"); Field(address, { address = it }, "Address"); Field(handle, { handle = it }, "X handle, optional")
        // Saves only when name and address are non-blank. The name is kept as typed, the address
        // is trimmed, and the handle is trimmed and loses one leading "@", so " @ana " becomes
        // "ana". The fields are not cleared afterwards.
        TextButton({ if (name.isNotBlank() && address.isNotBlank()) onSave(Contact(name, address.trim(), handle.trim().removePrefix("@"))) }) { Text("Save contact") }
    }
}
