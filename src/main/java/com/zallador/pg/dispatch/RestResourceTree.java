package com.zallador.pg.dispatch;

import com.zallador.apigateway.api.model.rest.Path;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*A tree specific to base path + resources*/
public class RestResourceTree extends Trie{

    public void addToTrie(String path, Path resource){
        // check if path is empty
        String pathAfterRemovingLeadingSlash = RuntimeHttpUtils.removeLeadingSlash(path);
        // A path that is empty after removing its leading slash marks the root as a leaf, and no
        // resource is attached.
        if(pathAfterRemovingLeadingSlash.isEmpty()){
            this.getRootNode().setALeaf(true);
            return;
        }
        // split the url on "/" to get individual path members
        String[] individualPathMembers =  pathAfterRemovingLeadingSlash.split("/");
        //  add the members to the tree
        List<String> listOfPath = Arrays.asList(individualPathMembers);
        ArrayList<String> objectChain = new ArrayList<String>(listOfPath);
        super.addToTrie(objectChain);

        List<String> tempURLObjectsList = new ArrayList<String>(listOfPath);
        // Looks up the same segments again to reach the node for the last segment and attach the
        // resource to it.
        NodeMatchResult searchResult = getMatchingNode(tempURLObjectsList);
        Node childNode = searchResult.matchingNode;
        childNode.setResource(resource);

    }

    /**
     * Create a Node and set it's type, value; segments such as "{id}" are parameters.
     */
    @Override
    public Node createNode(String path) {
        Node newNode = new Node();
        newNode.setType(path.startsWith("{") ? NodeType.PARAMETER : NodeType.CONSTANT);
        newNode.setValue(path);
        return newNode;
    }
}
