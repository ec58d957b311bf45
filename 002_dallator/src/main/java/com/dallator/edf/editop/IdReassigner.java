package com.dallator.edf.editop;

import com.dallator.editor.IdManager;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.format.FormatBase;
import com.dallator.edf.format.FormatValue;
import com.dallator.edf.references.ReferenceToolkit;
import com.dallator.util.GeneralUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * Will conditionally execute the following steps:
 * <ol>
 * <li>Collect all ID owners (elements with ID) and users (items pointing to an ID), while earlier matches are preserved/linked</li>
 * <li>Fix (resolve) any invalid or dublicated ID owner and update all user nodes pointing to such IDs</li>
 * <li>Remove any ID found on owners that nobody uses</li>
 * <li>Remove any ID found on users referencing an ID that cannot be found</li>
 * </ol>
 */
final class IdReassigner
{
    //============================================================
    // fields
    //============================================================

    final XMLEditorKit kit;
    private final IdManager idManager;

    private final Node root;
    private final int mode;

    private LinkedHashMap<String, OwnerEntry> ownersById;
    private ArrayList<UserEntry> users;
    private HashSet<String> usedIds;

    //============================================================
    // public API
    //============================================================

    public IdReassigner (XMLEditorKit kit, Node root, int mode)
    {
        this.kit = kit;
        this.idManager = kit.getIdManager ();
        this.root = root;
        this.mode = mode;

        linkUsers ();
    }

    //============================================================
    // implementation
    //============================================================

    /*
     * Traverse the DOM tree to find all ID owners and users and link them to each other.
     */
    private void linkUsers ()
    {
        if (root != null)
        {
            // For a fragment only its children are visited, since the fragment node itself cannot
            // carry attributes.
            if (root.getNodeType () == Node.DOCUMENT_FRAGMENT_NODE)
            {
                // only iterate the fragment's children
                Node node = root.getFirstChild ();
                while (node != null)
                {
                    visit (node);
                    node = node.getNextSibling ();
                }
            }
            else
            {
                // iterate the whole passed node
                visit (root);
            }
        }

        // associate all found links with their target owner entry
        if (users != null && ownersById != null)
        {
            int userCount = users.size ();

            for (int i = 0; i < userCount; i++)
            {
                UserEntry user = users.get (i);

                String id = user.getHyperlinkId ();
                OwnerEntry owner = ownersById.get (id);

                if (owner != null)
                {
                    user.owner = owner;
                    owner.addUser (user);
                }
            }
        }
    }

    private void visit (Node node)
    {
        registerNode (node);

        Node child = node.getFirstChild ();
        while (child != null)
        {
            visit (child);

            child = child.getNextSibling ();
        }
    }

    private void registerNode (Node node)
    {
        // check for ID owner
        Attr idAttr = idAttrOf (node);
        if (idAttr != null)
        {
            if (ownersById == null)
            {
                ownersById = new LinkedHashMap<String, OwnerEntry> ();
            }

            String id = idAttr.getValue ();
            OwnerEntry entry = ownersById.get (id);
            if (entry == null)
            {
                // The first owner of an ID wins; later owners with the same value are kept as
                // duplicates and are not linked to users.
                ownersById.put (id, new OwnerEntry (id, idAttr));
            }
            else
            {
                // multiple owners using the same ID: store the additional ones as duplicates
                entry.addDuplicate (idAttr);
            }
        }

        // check for ID user
        collectCrossRefs (node);
    }

    private Attr idAttrOf (Node node)
    {
        return idManager.getIdAttrForNode (node);
    }

    private void collectCrossRefs (Node node)
    {
        ReferenceToolkit refTk = kit.getReferenceToolkit ();
        FormatBase descriptorForCrossReference = refTk.getCrossRefAnchorIdDescriptor ();

        if (descriptorForCrossReference != null && descriptorForCrossReference.matches (node))
        {
            // the node itself is a cross reference anchor
            if (refTk.isCrossRefAnchor (node))
            {
                // add link as found
                addUser (new UserEntry (node, descriptorForCrossReference));
            }

            // the node has an internal hyperlink ID
            if (refTk.hasInternalHyperlinkId (node))
            {
                // its first element child must be a cross reference anchor
                Node child = firstChildOfType (node, Node.ELEMENT_NODE);
                // Only the first element child is checked, and it is registered as the parent
                // node, not the child.
                if (refTk.isCrossRefAnchor (child))
                {
                    addUser (new UserEntry (node, descriptorForCrossReference));
                }
            }
        }
    }

    private void addUser (UserEntry user)
    {
        if (users == null)
        {
            users = new ArrayList<UserEntry> ();
        }

        users.add (user);
    }

    /*
     * Process all found ID owners and check all found ID users.
     */
    public void process ()
    {
        // get rid of invalid ids and ids without any linkholder
        if (ownersById != null)
        {
            // iterate all owners
            Iterator<Map.Entry<String, OwnerEntry>> entries = ownersById.entrySet ().iterator ();
            while (entries.hasNext ())
            {
                Map.Entry<String, OwnerEntry> entry = entries.next ();
                OwnerEntry owner = entry.getValue ();

                if (owner.hasUsers ())
                {
                    // Process owners being linked at least once
                    rewriteOwnerId (owner);
                }
                else
                {
                    // Process unlinked owner
                    removeUnlinkedOwner (owner);
                }
            }
        }

        // remove links with invalid targets
        if (users != null)
        {
            int userCount = users.size ();
            for (int i = 0; i < userCount; i++)
            {
                UserEntry user = users.get (i);

                if (!user.hasOwner ())
                {
                    removeInvalidUser (user);
                }
            }
        }
    }

    private void rewriteOwnerId (OwnerEntry owner)
    {
        // Mode 4 leaves every ID as found.
        if (mode == 4)
        {
            // do not rewrite any IDs
            return;
        }

        String value = owner.id;
        boolean isUUID = GeneralUtils.isUuid (value);
        String newValue = resolveId (value, isUUID);
        if (!newValue.equals (value))
        {
            owner.setIdValue (newValue);

            if (mode == 3)
            {
                // In this mode, a rewritten ID must also be updated in all nodes using it.
                // No need to update such targets coming with a UUID value.
                if (!isUUID)
                {
                    // Users of UUID-valued owners are not updated, so if a UUID owner is renamed
                    // as a duplicate its users keep pointing at the old value.
                    owner.updateUsers (newValue);
                }
            }
        }
    }

    private String resolveId (String value, boolean isUUID)
    {
        if (mode == 3)
        {
            // convert non-UUID IDs based on the empty UUID
            if (!isUUID)
            {
                if (idManager.getConvertIdentifiers ())
                {
                    return createUniqueId ("00000000-0000-0000-0000-000000000000");
                }
            }
        }

        // check for duplicated IDs
        Attr owner = idManager.getAttrForId (value);
        if (owner != null)
        {
            // invent new ID
            return createUniqueId (value);
        }

        return value;
    }

    private void removeUnlinkedOwner (OwnerEntry owner)
    {
        if (mode == 4)
        {
            // no need to clean up IDs
            return;
        }

        // remove the ID attribute if the ID is still known
        Attr attr = idManager.getAttrForId (owner.id);
        if (attr != null)
        {
            owner.removeOwner ();
        }
    }

    private void removeInvalidUser (UserEntry user)
    {
        if (mode == 3)
        {
            // remove references to a missing target whose ID is not a UUID
            String targetId = user.getHyperlinkId ();
            if (targetId != null && !GeneralUtils.isUuid (targetId))
            {
                user.unlink ();
            }
        }
    }

    /**
     * Each new ID is remembered so later calls in the same run avoid it, even before it is
     * registered with the ID manager.
     */
    private String createUniqueId (String base)
    {
        String newId = idManager.createId (base, usedIds);

        if (usedIds == null)
        {
            usedIds = new HashSet<String> ();
        }
        usedIds.add (newId);

        return newId;
    }

    private Node firstChildOfType (Node node, short type)
    {
        Node result = null;
        if (node != null)
        {
            Node child = node.getFirstChild ();
            while (child != null)
            {
                if (child.getNodeType () == type)
                {
                    result = child;
                    break;
                }

                child = child.getNextSibling ();
            }
        }

        return result;
    }

    @Override
    public String toString ()
    {
        StringBuilder result = new StringBuilder ();
        result.append (getClass ().getSimpleName ());
        result.append ("[");

        int ownerCount = (ownersById != null ? ownersById.size () : 0);
        int userCount = (users != null ? users.size () : 0);

        result.append (ownerCount);
        result.append (" owner");
        result.append (", ");
        result.append (userCount);
        result.append (" user");

        if (ownerCount > 0)
        {
            result.append (", owner=[");
            Iterator<Map.Entry<String, OwnerEntry>> iterator = ownersById.entrySet ().iterator ();
            while (iterator.hasNext ())
            {
                result.append (iterator.next ().getValue ());
                if (iterator.hasNext ())
                {
                    result.append (", ");
                }
            }

            result.append ("]");
        }

        if (userCount > 0)
        {
            result.append (", user=[");
            for (int i = 0; i < userCount; i++)
            {
                result.append (users.get (i));
                if (i < userCount-1)
                {
                    result.append (", ");
                }
            }

            result.append ("]");
        }

        result.append ("]");
        return result.toString ();
    }

    //============================================================
    // inner classes
    //============================================================

    final class OwnerEntry
    {
        final String id;
        final Attr owner;

        ArrayList<Attr> duplicates;
        ArrayList<UserEntry> users;

        public OwnerEntry (String id, Attr owner)
        {
            this.id = id;
            this.owner = owner;
        }

        /**
         * True once at least one user has been linked, since the list is created on the first
         * addUser.
         */
        public boolean hasUsers ()
        {
            return (users != null);
        }

        /**
         * Duplicates are only collected; nothing shown renames or removes them.
         */
        public void addDuplicate (Attr dublicate)
        {
            if (duplicates == null)
            {
                duplicates = new ArrayList<Attr> ();
            }
            duplicates.add (dublicate);
        }

        public void addUser (UserEntry user)
        {
            if (users == null)
            {
                users = new ArrayList<UserEntry> ();
            }
            users.add (user);
        }

        public void setIdValue (String value)
        {
            owner.setValue (value);
        }

        public void removeOwner ()
        {
            owner.getOwnerElement ().removeAttributeNode (owner);
        }

        public void updateUsers (String targetId)
        {
            if (users != null)
            {
                int count = users.size ();
                for (int i = 0; i < count; i++)
                {
                    UserEntry user = users.get (i);
                    user.setTargetId (targetId);
                }
            }
        }

        @Override
        public String toString ()
        {
            StringBuilder result = new StringBuilder ();
            result.append (getClass ().getSimpleName ());
            result.append ("[attr=");
            result.append (owner.getName ());
            result.append (", value=");
            result.append (owner.getValue ());
            result.append (", ");
            result.append (users != null ? users.size () : 0);
            result.append (" user]");

            return result.toString ();
        }
    }

    final class UserEntry
    {
        final Node node;
        final FormatBase descriptor;

        OwnerEntry owner;

        public UserEntry (Node node, FormatBase descriptor)
        {
            this.node = node;
            this.descriptor = descriptor;
        }

        public boolean hasOwner ()
        {
            return (owner != null);
        }

        public String getHyperlinkId ()
        {
            return kit.getReferenceToolkit ().getInternalHyperlinkId (node, descriptor);
        }

        public void setTargetId (String id)
        {
            // The target is written as a fragment reference, e.g. ID "a1" becomes "#a1".
            FormatValue value = descriptor.fromValue ("#" + id);
            value.applyTo (node);
        }

        public void unlink ()
        {
            // A descriptor that cannot represent an empty reference has the reference removed from
            // the node instead.
            FormatValue invalidRef = descriptor.fromValue ("");
            if (invalidRef.isValid ())
            {
                invalidRef.applyTo (node);
            }
            else
            {
                descriptor.removeFrom (node);
            }
        }

        @Override
        public String toString ()
        {
            StringBuilder result = new StringBuilder ();
            result.append (getClass ().getSimpleName ());
            result.append ("[node=");
            result.append (node);
            result.append (", id=");
            result.append (getHyperlinkId ());
            result.append (", has owner = ");
            result.append (owner != null ? "yes" : "no");
            result.append ("]");

            return result.toString ();
        }
    }
}
