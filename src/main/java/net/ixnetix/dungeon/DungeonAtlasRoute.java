/*
 * Builds a walking route from the player to a chosen room over a graph of room centres and path
 * endpoints. Boxes are [minX,minY,minZ,maxX,maxY,maxZ], and each path is two endpoints of three
 * ints each. Endpoints connect to each other and to any box they lie within 1 block of. Dijkstra
 * with a linear scan starts from the room holding the player, or else from the nearest endpoint.
 * The result starts with the player's position, and it is empty when no route exists.
 */
package net.ixnetix.dungeon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.phys.Vec3;

public final class DungeonAtlasRoute {
    /**
     * `destination` is a box index; an index out of range or an empty path list gives no route.
     */
    public static List<Vec3> find(List<int[]> boxes, List<int[]> paths, Vec3 player, int destination) {
        if(destination<0||destination>=boxes.size()||paths.isEmpty()) return List.of();
        ArrayList<Vec3> nodes=new ArrayList<>(); ArrayList<Set<Integer>> edges=new ArrayList<>();
        // A room node sits at the box centre in X and Z, 2 above its floor.
        for(int[] b:boxes){nodes.add(new Vec3((b[0]+b[3])*.5,b[1]+2,(b[2]+b[5])*.5));edges.add(new HashSet<>());}
        HashMap<Vec3,Integer> points=new HashMap<>();
        for(int[] p:paths) {
            int[] ends=new int[2];
            for(int k=0;k<2;k++) {
                // Endpoints are merged by exact `Vec3` equality, so paths join only where their
                // coordinates match exactly.
                Vec3 at=new Vec3(p[k*3],p[k*3+1],p[k*3+2]); Integer index=points.get(at);
                if(index==null){ index=nodes.size(); points.put(at,index); nodes.add(at); edges.add(new HashSet<>());
                    for(int i=0;i<boxes.size();i++) if(inside(boxes.get(i),at,1.0)){ edges.get(i).add(index); edges.get(index).add(i); } }
                ends[k]=index;
            }
            edges.get(ends[0]).add(ends[1]); edges.get(ends[1]).add(ends[0]);
        }
        int start=-1; double closest=Double.MAX_VALUE;
        // The first box holding the player, with no margin, is the start; failing that, the
        // nearest endpoint node is used, and room nodes are not considered.
        for(int i=0;i<boxes.size();i++) if(inside(boxes.get(i),player,0)){start=i;break;}
        if(start<0)for(int i=boxes.size();i<nodes.size();i++){double d=nodes.get(i).distanceToSqr(player); if(d<closest){closest=d;start=i;}}
        if(start<0) return List.of();
        double[] dist=new double[nodes.size()]; Arrays.fill(dist,Double.POSITIVE_INFINITY); int[] prev=new int[nodes.size()]; Arrays.fill(prev,-1); boolean[] done=new boolean[nodes.size()];
        dist[start]=0;
        for(int step=0;step<nodes.size();step++) {
            int at=-1; for(int i=0;i<nodes.size();i++) if(!done[i]&&(at<0||dist[i]<dist[at])) at=i;
            // Stops early once the destination is the closest unfinished node, since its distance
            // is then final.
            if(at<0||!Double.isFinite(dist[at])||at==destination) break; done[at]=true;
            for(int to:edges.get(at)) { double d=dist[at]+nodes.get(at).distanceTo(nodes.get(to)); if(d<dist[to]){dist[to]=d;prev[to]=at;} }
        }
        if(!Double.isFinite(dist[destination])) return List.of();
        ArrayList<Vec3> route=new ArrayList<>();
        // Follows `prev` back from the destination; the start node's entry stays -1, which ends
        // the loop.
        for(int at=destination;at!=-1;at=prev[at]) route.add(nodes.get(at));
        Collections.reverse(route); route.addFirst(player); return route;
    }
    static boolean inside(int[] b,Vec3 p,double margin){return p.x>=b[0]-margin&&p.x<=b[3]+margin&&p.y>=b[1]-margin&&p.y<=b[4]+margin&&p.z>=b[2]-margin&&p.z<=b[5]+margin;}
}
