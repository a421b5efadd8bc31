package com.zallador.pg.dispatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * This will find the operation for the path as given in URL
 *
 */
public class PGOperationFinder {
	
	
	/**
	 * This method will find the operation for the URL
	 * @param inputPath the path after version in URL
	 * @param rootNode actual root node
	 * @return  (OperationFinderResult) result
	 */
	public OperationFinderResult findOperation(final String inputPath, final Node rootNode) {
		// All leading slashes are removed, and String.split then drops trailing empty strings. So
		// "/orders/5/" gives [orders, 5], and an empty path gives [""].
		final String  pathAfterRemovingLeadingSlash = removeLeadingSlash(inputPath);
		final String[] split = pathAfterRemovingLeadingSlash.split("/");
		final ArrayList<String> list = new ArrayList<String>(Arrays.asList(split));
		// When the path is empty and the trie has an operation at "/", a root match is reported.
		if(pathAfterRemovingLeadingSlash.isEmpty() && rootNode.isALeaf()) {
			final OperationFinderResult result = new OperationFinderResult("/",new ArrayList<String>());
			result.setRootNodeMatch(true);
			return result;
		}
		final String matchedPath="/";
		final OperationFinderResult result = parseTrie(list, rootNode,matchedPath);
		// Nothing below the root matched, but the root is an operation, so the result falls back
		// to it.
		if(result.getMatchedHTTPLocation().isEmpty() && rootNode.isALeaf()){
			result.httpLocation ="/";
			result.setRootNodeMatch(true);
		}
		return result;
	}
	
	
	/**
	 * This method is the real trie parser that will traverse through the child nodes to find the operation closest match
	 * if exact match not found
	 *
	 * @param list
	 * @param m
	 * @param path
	 * @return  (OperationFinderResult)
	 */
	private OperationFinderResult parseTrie(final ArrayList<String> list, final Node m,final String path){
		List<OperationFinderResult> result = new ArrayList<OperationFinderResult>();
		final Collection<Node> nextNodes = m.getNextNodes();
		// The list is never empty here: split yields at least one element, and recursion happens
		// only while segments are left.
		final String toBeParsed = list.get(0);
		final List<Node> matchingNodeList = getMatchingNodes(nextNodes,toBeParsed);
		if(matchingNodeList.isEmpty()){
			// When no child matches, a leaf keeps the path so far with the rest unmatched. A
			// non-leaf yields "", meaning no operation.
			if(m.isALeaf()){
				result.add(new OperationFinderResult(path, list));
			}else {
				result.add(new OperationFinderResult("", list));
			}
		}else {
			// The copy is taken before consuming, so a final match on a non-leaf also reports the
			// segment it consumed as unmatched.
			final List<String> tempList = new ArrayList<String>(list);
			list.remove(0);
			for (final Node matchingNode : matchingNodeList) {
				final String newpath = path+matchingNode.getValue()+"/";
				if(list.isEmpty()){
					if(matchingNode.isALeaf()) {
						result.add(new OperationFinderResult(newpath, list));
					}else {
						result.add(new OperationFinderResult("", tempList));
					}
				}else {
					result.add(parseTrie(new ArrayList<String>(list), matchingNode,newpath));
				}
			}
		}
		// With several candidates, the one with the most matched segments is kept, and on a tie
		// the first wins. "/orders/{id}/" counts 2, while "" counts 1, like any single segment.
		if(result.size() == 1){
			return result.get(0);
		}else {
			int maxPathLen=0;
			OperationFinderResult bestMatchResult=null;
			for (final OperationFinderResult or : result) {
				final String loc=removeLeadingSlash(or.getMatchedHTTPLocation()); 
				final String[] arr = loc.split("/");
				final int pathLen = arr.length; 
				if(maxPathLen < pathLen){
					maxPathLen = pathLen;
					bestMatchResult = or;
				}
			}
			return bestMatchResult;
		}
	}
	
	
	/**
	 * This method will be used to get the matching nodes 
	 * from multiple nodes . Exact match will get higher preference and then parameter type
	 *
	 * @param nodes
	 * @param pathElement
	 * @return List of matching nodes
	 */
	private List<Node> getMatchingNodes(final Collection<Node> nodes,final String pathElement){
		final List<Node> paramNode = new ArrayList<Node>();
		final List<Node> closelyMatchingNode = new ArrayList<Node>();
		for (final Node node : nodes) {
			// An exact match ends the scan and wins alone. Parameter nodes count only when no
			// exact match was found.
			if(node.getValue().equals(pathElement)){
				paramNode.add(node);
				break;
			}
			if(NodeType.PARAMETER.equals(node.getType())){
				closelyMatchingNode.add(node);
			}
				
		}
		if(paramNode.isEmpty() && !closelyMatchingNode.isEmpty()){
			paramNode.addAll(closelyMatchingNode);
		}
		return paramNode;
	}
	
	/**
	 * This method will remove the leading slash
	 * @param path
	 * @return
	 */
	private String removeLeadingSlash(final String path) {
		
		// Strips every leading slash, e.g. "//a" gives "a"; null passes through.
		if(path != null && path.startsWith("/")) {
			final String  substring = path.substring(1);
			return removeLeadingSlash(substring);
		}
		return  path;
	}
        
 
}
