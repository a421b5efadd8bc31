/*
 * Adds a slash-separated path to the trie as a chain of segment nodes, so "/a/b" adds the chain
 * [a, b]. Leading slashes are stripped first, and an empty remainder marks the root node as a leaf
 * instead.
 */
package com.zallador.pg.dispatch;

import com.zallador.pg.utils.VersioningUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class PGOperationTrie extends Trie
{
    public void addToTrie(String path)
    {
        String pathAfterRemovingLeadingSlash = VersioningUtils.removeLeadingSlash(path);

        if (pathAfterRemovingLeadingSlash.isEmpty())
        {
            getRootNode().setALeaf(true);
            return;
        }

        // individual nodes will be path members(strings between "/") of a path
        String[] individualPathMembers = pathAfterRemovingLeadingSlash.split("/");
        ArrayList<String> objectChain = new ArrayList<String>(Arrays.asList(individualPathMembers));
        super.addToTrie(objectChain);
    }
}
