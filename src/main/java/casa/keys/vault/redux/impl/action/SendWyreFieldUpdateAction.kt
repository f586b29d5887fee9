/*
 * Defines one action per ACH field kind; each nested subclass fixes or forwards the ACHFieldType,
 * so a handler can branch on achFieldType and then cast to read the typed value.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.composite.ACHDocumentType
import casa.keys.vault.redux.impl.composite.ACHField
import casa.keys.vault.redux.impl.composite.ACHFieldType

import java.io.File

import org.joda.time.LocalDate

/**
 * Base action for updating an ACH field; each subclass carries the value for one kind of field.
 */
open class SendWyreFieldUpdateAction(val achField: ACHField, val achFieldType: ACHFieldType) : Action() {
    /**
     * processorString is the only optional extra and stays null unless the caller passes it.
     */
    class SendWyreStringUpdateAction(achField: ACHField, val achString: String, val processorString: String? = null) : SendWyreFieldUpdateAction(achField, ACHFieldType.STRING) {
    }
    /**
     * This is also tagged STRING, so achFieldType alone does not tell it apart from
     * SendWyreStringUpdateAction; check the subclass.
     */
    class SendWyrePlaidStringUpdateAction(achField: ACHField, val publicToken: String, val accountId: String) : SendWyreFieldUpdateAction(achField, ACHFieldType.STRING) {
    }
    class SendWyreDateUpdateAction(achField: ACHField, val date: LocalDate) : SendWyreFieldUpdateAction(achField, ACHFieldType.DATE) {
    }
    class SendWyrePhoneUpdateAction(achField: ACHField, val phone: String) : SendWyreFieldUpdateAction(achField, ACHFieldType.CELLPHONE) {
    }
    /**
     * street2 is the only nullable part of the address.
     */
    class SendWyreAddressUpdateAction(achField: ACHField, val street1: String, val street2: String?, val city: String, val stateCode: String, val postal: String, val country: String) : SendWyreFieldUpdateAction(achField, ACHFieldType.ADDRESS) {
    }
    /**
     * Unlike the fixed-type subclasses, the caller chooses achFieldType, and both image paths
     * default to null.
     */
    class SendWyreIDUpdateAction(
        achField: ACHField,
        achFieldType: ACHFieldType,
        val achDocumentType: ACHDocumentType,
        val frontImagePath: String? = null,
        val backImagePath: String? = null) : SendWyreFieldUpdateAction(achField, achFieldType) {
    }
    /**
     * The caller also picks achFieldType here and passes the document files as a list.
     */
    class SendWyreDocumentUpdateAction(achField: ACHField, achFieldType: ACHFieldType, val files: List<File>) : SendWyreFieldUpdateAction(achField, achFieldType) {
    }
}
