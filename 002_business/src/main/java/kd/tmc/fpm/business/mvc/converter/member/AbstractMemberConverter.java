/*
 * Turns DynamicObject member records into DimMember objects and links them into trees.
 * convertToMember copies the common fields into an instance supplied by the subclass's
 * createMember. convertToMemberTree converts every record, takes the level-1 members as roots, and
 * recursively attaches children by matching parent id against member id.
 */
package kd.tmc.fpm.business.mvc.converter.member;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;

public abstract class AbstractMemberConverter implements IMemberConverter {

    /**
     * The parent id stays unset when the record's parent reference is null. The member type is
     * DIM_MEMBER whatever createMember returns.
     */
    @Override
    public DimMember convertToMember(DynamicObject memberPO){
        DimMember member = createMember();
        member.setId(memberPO.getLong("id"));

        DynamicObject parent = memberPO.getDynamicObject("parent");

        if(parent != null){
            member.setParentId(parent.getLong("id"));
        }

        member.setName(memberPO.getString("name"));
        member.setNumber(memberPO.getString("number"));
        member.setLongNumber(memberPO.getString("longnumber"));
        member.setMemberType(MemberType.DIM_MEMBER);
        member.setEnable(memberPO.getBoolean("enable"));
        member.setLevel(memberPO.getInt("level"));
        member.setLeaf(memberPO.getBoolean("isleaf"));
        member.setSourceId(memberPO.getLong("sourceid"));
        return member;
    }

    @Override
    public List<DimMember> convertToMemberTree(List<DynamicObject> memberPOList){
        List<DimMember> memberList = new ArrayList<>(memberPOList.size());

        for(DynamicObject memberPO : memberPOList){
            // Calls the possibly overridden convertToMember, so subclass-specific fields are
            // filled before linking.
            DimMember memberInfo = convertToMember(memberPO);
            memberList.add(memberInfo);
        }

        // Only these roots are returned. A member whose parent chain never reaches a level-1
        // member is left out of the result.
        List<DimMember> firstLevelMemberList = memberList.stream().filter(o -> o.getLevel() == 1).collect(Collectors.toList());

        for(DimMember firstLevelMem : firstLevelMemberList){
            generateMemTree(firstLevelMem, memberList);
        }
        return firstLevelMemberList;
    }

    /**
     * Scans the whole list for each non-leaf parent, so the cost grows with the list size times
     * the number of non-leaf members. A member flagged as leaf gets no children, even if other
     * records name it as their parent.
     */
    private void generateMemTree(DimMember parent, List<DimMember> memList){
        if(parent.isLeaf()){
            return;
        }
        Long parentId = parent.getId();
        for(DimMember member : memList){
            // Roots may have no parent id. Calling equals with that null value is false, so a root
            // is never attached under another member.
            if(parentId.equals(member.getParentId())){
                member.setParent(parent);
                parent.getChildren().add(member);
                if(!member.isLeaf()){
                    generateMemTree(member, memList);
                }

            }
        }

    }

    /**
     * Supplies the concrete member instance that convertToMember fills.
     */
    protected abstract DimMember createMember();
}
